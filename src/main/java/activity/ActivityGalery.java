/*
 * Shows the photos of one ad full screen in a swipeable pager, with a grid of thumbnails and an
 * embedded web layer for video or panorama items. onCreate loads the ad whose id arrives in the
 * intent, builds the thumbnail grid first and then the pager, and sets the counter title. The same
 * photo list feeds both adapters, and page-change listeners keep the grid highlight and the title
 * in step with the pager. Each page is a fragment built only from its arguments bundle. Its play
 * button opens the shared web layer in the activity layout, which Back hides before it closes the
 * screen.
 */
package activity;

import adapter.AdapterGaleryMiniatureGrid;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import model.Ad;
import model.ItemGalery;

public class ActivityGalery extends FragmentActivity {
    public static final String KEY_PARENT = "parent_id";
    public static final String PHOTO_NUMBER = "photo_number";
    private ViewPager viewPager;
    private TextView titleImage;
    private AdapterGaleryMiniatureGrid adapterMiniature;
    private View containerMiniature;
    /**
     * Index of the photo to show first, read from the intent and used before the pager has any
     * page-change listener.
     */
    private int photoNumber = 0;
    /**
     * One list shared by the thumbnail adapter, the pager adapter and the wrap-around arithmetic
     * in onClickLeft and onClickRight.
     */
    private ArrayList<ItemGalery> fotos;
    private boolean play = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galery);
        containerMiniature = findViewById(R.id.container_galery_mini_images);
        // Analytics failures are caught so that they cannot stop the gallery from opening.
        try {
            // Fabric is set up only once per process, so reopening the gallery does not initialise
            // it again.
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityGalery"));

            Bundle bundle = new Bundle();
            bundle.putString("value", "Gallery");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getIntent().getExtras() != null) {
            Ad currentAd = Ad.find(Ad.class, getIntent().getExtras().getLong(KEY_PARENT));
            if (currentAd != null) {
                fotos = (ArrayList) ItemGalery.getItemsByParent(currentAd);
                photoNumber = getIntent().getExtras().getInt(PHOTO_NUMBER);
            } else {
                // Without a matching ad there are no photos, so the screen closes and returns
                // before any setup uses the null list.
                finish();
                return;
            }
            // The grid adapter must exist before initInterface, because the pager's first listener
            // calls adapterMiniature on every page change.
            initMiniature();
            initInterface();
            // The pager is moved to photoNumber before any listener is attached, so the title for
            // that first page has to be set here.
            updateTitleNumberPage(photoNumber);
            if (savedInstanceState != null)
                play = savedInstanceState.getBoolean("play");
        } else {
            finish();
        }
    }

    private void initInterface() {

        viewPager = (ViewPager) findViewById(R.id.view_pager_activity_browser_images_shop);

        // The left and right navigation only appears when there is more than one photo to move
        // between.
        if (fotos.size() > 1) {
            View containerNavigation = findViewById(R.id.container_navigation_view_pager);
            if (containerNavigation != null)
                containerNavigation.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager(), fotos));
        // Jumps without animation. Because the listeners are added only after this line, the jump
        // does not call them.
        viewPager.setCurrentItem(photoNumber, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted thumbnail on the page now shown, so the grid matches the
                // pager when it is opened again.
                adapterMiniature.setSelectedPositionItem(position);
                adapterMiniature.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitleNumberPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initMiniature() {
        GridView gridMiniature = (GridView) findViewById(R.id.grid_mini_images);
        adapterMiniature = new AdapterGaleryMiniatureGrid(this, R.layout.item_galery_miniature, fotos);
        gridMiniature.setAdapter(adapterMiniature);
        gridMiniature.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a thumbnail moves the pager, which fires both page listeners, and then
                // closes the grid overlay.
                viewPager.setCurrentItem(position);
                onClickHideGalery(null);
            }

        });
    }

    private void closeActivity() {
        // The custom flip animation is applied right after finish so it replaces the default exit
        // transition.
        finish();
        overridePendingTransition(R.anim.flip_left_in, R.anim.flip_right_out);
    }

    private void updateTitleNumberPage(int numberPage) {
        // Looked up lazily because the first call comes from onCreate, before any other code has
        // touched the view.
        if (titleImage == null)
            titleImage = (TextView) findViewById(R.id.title_image_counter);
        // Counts from one. For example, page index 2 of 5 photos shows "3", the from string, then
        // "5".
        titleImage.setText((numberPage + 1) + " " + getString(R.string.from) + " " + fotos.size());
    }

    public void onClickLeft(View view) {
        int currentPage = viewPager.getCurrentItem();
        // Wraps around. On the first page with 5 photos, the pager goes to index 4 instead.
        if (currentPage > 0) {
            viewPager.setCurrentItem(--currentPage);
            updateTitleNumberPage(currentPage);
        } else {
            int numberPage = fotos.size() - 1;
            viewPager.setCurrentItem(numberPage);
            updateTitleNumberPage(numberPage);
        }

    }

    public void onClickRight(View view) {
        int currentPage = viewPager.getCurrentItem();
        int countItem = fotos.size();
        // Wraps forward. At index 4 of 5 photos the pager goes back to index 0.
        if (currentPage < countItem - 1) {
            viewPager.setCurrentItem(++currentPage);
            updateTitleNumberPage(currentPage);
        } else {
            viewPager.setCurrentItem(0);
            updateTitleNumberPage(0);
        }
    }

    public void onClickBack(View view) {
        closeActivity();
    }

    @Override
    public void onBackPressed() {
        // An open web layer takes Back first. Loading a blank page replaces the embedded content
        // so it no longer runs while hidden.
        if (findViewById(R.id.web_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.web_layout).setVisibility(View.GONE);
            ((WebView) findViewById(R.id.web)).loadUrl("about:blank");
        } else
            closeActivity();
    }

    public void onClickShowGalery(View view) {
        findViewById(R.id.container_galery_mini_images).setVisibility(View.VISIBLE);
    }

    public void onClickHideGalery(View view) {
        containerMiniature.setVisibility(View.GONE);
    }

    /**
     * Creates one page fragment per photo on demand. The state-saving base class lets pages that
     * are far off screen be destroyed and rebuilt from their arguments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<ItemGalery> fotos;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<ItemGalery> fotos) {
            super(fm);
            this.fotos = fotos;
        }

        @Override
        public Fragment getItem(int position) {
            ItemGalery item = fotos.get(position);
            return ScreenSlidePageFragment.newInstance(item);
        }

        @Override
        public int getCount() {
            return fotos.size();
        }
    }

    /**
     * Static and configured only through arguments, so the system can recreate the fragment with
     * its no-argument constructor after a configuration change.
     */
    public static class ScreenSlidePageFragment extends Fragment {
        private String urlImage;
        private int type;
        private String link;
        private long id;
        /**
         * The play button only does something when the item has a non-blank link, even for
         * panoramas, which load a page built from the id.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!link.trim().equals(""))
                    openEmbed(view.getRootView(), type);
            }
        };

        public static final ScreenSlidePageFragment newInstance(ItemGalery itemGalery) {
            ScreenSlidePageFragment f = new ScreenSlidePageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", itemGalery.getUrlBigPhoto());
            bundle.putInt("type", itemGalery.getTypeItem());
            bundle.putString("link", itemGalery.getLink());
            bundle.putLong("id", itemGalery.getServerId());
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Fields come from the arguments set in newInstance, which survive when the fragment
            // is recreated.
            urlImage = getArguments().getString("url");
            type = getArguments().getInt("type");
            link = getArguments().getString("link");
            id = getArguments().getLong("id");
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View container = inflater.inflate(R.layout.item_news_image, parent, false);
            final ImageView img = (ImageView) container.findViewById(R.id.img);
            ImageView btnPlay = (ImageView) container.findViewById(R.id.btn_action);
            // type 1: video, type 2: 3D panorama
            if (type == 1) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.bg_btn_play);
                btnPlay.setOnClickListener(onClickListener);
            } else if (type == 2) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.icon_btn_3d);
                btnPlay.setOnClickListener(onClickListener);
            } else
                btnPlay.setVisibility(View.GONE);

            // Skips loading when there is no large-photo URL. Otherwise the placeholder icon shows
            // until Picasso fills the image.
            if (!TextUtils.isEmpty(urlImage))
                Picasso.with(img.getContext()).load(Uri.parse(urlImage)).placeholder(R.drawable.icon).into(img);

            return container;
        }

        /**
         * rootView is the window root, so it finds the single web layer in the activity layout
         * rather than inside this page.
         */
        private void openEmbed(View rootView, int type) {
            rootView.findViewById(R.id.web_layout).setVisibility(View.VISIBLE);
            WebView webView = (WebView) rootView.findViewById(R.id.web);
            // JavaScript and DOM storage are turned on before loading, and the wide viewport with
            // overview mode fits the page to the screen width.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            if (type == 2) {
                // Panorama pages are addressed by the item's server id, and its link is not used
                // for them.
                String url = "https://www.shop-host.example/res_ru/panorams/" + id + "/panorama_" + id + ".html";
                webView.loadUrl(url);
            } else
                webView.loadUrl(link);

            // Setting a WebViewClient keeps navigation inside this WebView instead of handing
            // links to an external browser.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

            });
            webView.setWebChromeClient(new WebChromeClient() {

            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the web layer is open under the key that onCreate reads back into play.
        if (findViewById(R.id.web_layout).getVisibility() == View.VISIBLE)
            outState.putBoolean("play", true);
        else
            outState.putBoolean("play", false);
    }
}
