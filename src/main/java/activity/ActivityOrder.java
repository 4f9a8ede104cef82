/*
 * Displays one stored order to the side of the deal the user is on: the buyer sees the activation
 * code as text and as a QR image, and the seller types or scans that code and sends it to the
 * server, or cancels the order. onCreate loads the order by the id in the launching intent,
 * resolves both parties, picks the partner from the order's member flag and registers it with
 * ManagerChats, then fills the screen in a fixed order. Activation, cancellation, ad lookup and
 * call setup reply through Handler fields; activation and cancellation set a result and finish on
 * success. The phoneNumber field carries the number from a tap through the asynchronous permission
 * request to the call.
 */
package activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Ad;
import model.Chat;
import model.ChatMessage;
import model.Clubable;
import model.OrderMy;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AvatarIndicator;
import ui.AvatarIndicatorText;

/**
 * One onClick switch serves every button registered in onCreate and initInterface; the contact,
 * video and audio actions are separate public methods that take the tapped View.
 */
public class ActivityOrder extends AppCompatActivity implements View.OnClickListener {

    /**
     * Side length in pixels of the square ad image; initInterface sets it from the description
     * block's measured height and updateInterfaceCurrentAd reads it, so initInterface must run
     * first.
     */
    private int widthImageBannerAd;
    /**
     * Stays null when the intent carries no id or the id is not found locally; every interface
     * method assumes it is set.
     */
    private OrderMy currentOrder;
    /**
     * Started only by initTimer, and only for orders that still have time left.
     */
    private CountDownTimer timer;
    /**
     * Matches the request in checkCallPermission with its answer in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_CALL_PERMISSION = 123;
    private ImageView avatarPartner;
    private TextView namePartner;
    private AvatarIndicator onlinePartner;
    private AvatarIndicatorText onlinePartnerText;
    private EditText inputCode;
    /**
     * Written by onClickContactPhone and read later by checkCallPermission and
     * onRequestPermissionsResult, which run after the permission dialog returns.
     */
    private String phoneNumber;
    private RelativeLayout containerShowContact, containerQR;
    /**
     * Optional code passed in by the launching screen; it is only copied into the seller's input
     * field.
     */
    private String avisoCode;
    /**
     * Pixel colours written into the QR bitmap by encodeAsBitmap, set modules black and the rest
     * white.
     */
    public static final int WHITE = Color.WHITE;
    public static final int BLACK = Color.BLACK;
    private Clubable seller;
    private Clubable buyer;
    /**
     * The other side of the deal, either seller or buyer; it drives the chat title, the chat
     * screen and the audio and video calls.
     */
    private Clubable partner;
    /**
     * One dialog shared by activation and cancellation; each reply handler dismisses it before
     * reading the response.
     */
    private ProgressDialog progressDialog;

    /**
     * Intent extra keys the launching screen must use; the id is read as a long with 0 meaning
     * absent.
     */
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_AVISO = "aviso";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        try {
            // The crash reporter is set up only once per process, and any failure here or in the
            // analytics event is swallowed so the screen still opens.
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            // Analytics
            Answers.getInstance().logCustom(new CustomEvent("ActivityOrder"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Установка слушателей
        findViewById(R.id.btn_contact_online).setOnClickListener(this);
        findViewById(R.id.btn_contact_messages).setOnClickListener(this);
        findViewById(R.id.cancel_contact).setOnClickListener(this);
        findViewById(R.id.btn_activate_code).setOnClickListener(this);
        findViewById(R.id.btn_cancel_order).setOnClickListener(this);
        findViewById(R.id.btn_qr_code_buyer).setOnClickListener(this);
        findViewById(R.id.btn_qr_code_seller).setOnClickListener(this);
        containerShowContact = (RelativeLayout) findViewById(R.id.container_show_contact);
        containerQR = (RelativeLayout) findViewById(R.id.container_qr);
        // The QR overlay listens for taps on itself, so a tap anywhere on it hides it again
        // through onClick.
        containerQR.setOnClickListener(this);
        // Установка данных по тайтлу чата
        avatarPartner = (ImageView) findViewById(R.id.img_avatar);
        namePartner = (TextView) findViewById(R.id.title_name_cubable);
        onlinePartner = (AvatarIndicator) findViewById(R.id.avatar_indicator);
        onlinePartnerText = (AvatarIndicatorText) findViewById(R.id.title_online_cubable);

        // EditText для кода из аviso
        inputCode = (EditText) findViewById(R.id.input_code);
        // Reformats the seller's code as it is typed into four characters, a " - " separator and
        // the rest, keeping the cursor at the end.
        inputCode.addTextChangedListener(new TextWatcher() {

            // Last text this watcher wrote; setText fires afterTextChanged again, and the equality
            // check against this value ends that second pass instead of recursing.
            private String lastText;

            public void afterTextChanged(Editable s) {
                // Spaces and dashes are stripped first, so text that is already formatted comes
                // out the same and is not split twice.
                if (!s.toString().equals(lastText)) {
                    String newS = s.toString().replace(" ", "");
                    newS = newS.replace("-", "");
                    // Example: typing "12345" strips to "12345", becomes "1234 - 5" and is written
                    // back; adding "6" gives "1234 - 56", which strips to "123456" and is rebuilt
                    // the same way. Four characters or fewer are written back unformatted.
                    if (newS.length() > 4) {
                        newS = newS.substring(0, 4) + " - " + newS.substring(4);
                        lastText = newS;
                        inputCode.setText(newS);
                        Selection.setSelection(inputCode.getText(), newS.length());
                    } else {
                        lastText = newS;
                        inputCode.setText(newS);
                        Selection.setSelection(inputCode.getText(), newS.length());
                    }

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // Получение переданного объекта
        Intent intent = getIntent();
        // A missing extra reads as 0, which the next check treats as no order.
        long orderId = intent.getLongExtra(KEY_ORDER_ID, 0);
        avisoCode = intent.getStringExtra(KEY_AVISO);
        if (orderId == 0) {
            // finish does not stop onCreate; currentOrder stays null, so the whole set-up block
            // below is skipped and only the progress dialog is created.
            finish();
        } else {
            currentOrder = OrderMy.find(OrderMy.class, orderId);
        }

        if (currentOrder != null) {
            // Both parties are looked up in the local store by the server ids held in the order,
            // so either may be null if that party was never stored.
            seller = Clubable.find(Clubable.class, currentOrder.getSellerClubable().getServerId());
            buyer = Clubable.find(Clubable.class, currentOrder.getBuyerClubable().getServerId());
            // Устанавливаем текущий чат в ManagerChat
            if (currentOrder.getMember() == 0) {
                // Member 0 is the buyer's view, as in initInterface, so the partner is the seller;
                // any other value makes the buyer the partner.
                partner = seller;
            } else {
                partner = buyer;
            }
            // Makes this partner the current one in ManagerChats before any chat or call is opened
            // from here.
            ManagerChats.getInstance().setCurrentClubable(partner);

            //Отрисовка интерфейса
            initInterface();
            // Runs after initInterface, which computes the image size this method uses;
            // updateInterfaceCubable then runs last and overwrites the partner name that
            // initInterface wrote into the same title view.
            updateInterfaceCurrentAd();
            updateInterfaceCubable();
        }

        // Created even when the activity is finishing, so the click handlers can always show it.
        progressDialog = new ProgressDialog(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returns null for results that did not come from the scanner, so any other request falls
        // through to the super call.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String qrStr = scanResult.getContents();
            // A link containing both markers is treated as an ad link; text with only the app
            // marker is treated as an activation code from the buyer's QR.
            if (qrStr.contains("http") && qrStr.contains("akano")) {
                try {
                    // Example: a link ending in "/ad/42" leaves "/ad/42", then "42", then the id
                    // 42. With no "/ad/" the index is -1 and substring throws; a trailing path
                    // after the id makes parseLong throw. Both land in the catch and show the QR
                    // error toast.
                    String urlStr = qrStr.substring(qrStr.indexOf("/ad/"));
                    String postId = urlStr.replace("/ad/", "");
                    long currentAdId = Long.parseLong(postId);
                    if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                        ManagerProgressDialog.showProgressBar(this, R.string.message_open_edit_ad, true);
                        // As the banner does for the order's ad, the scanned ad is fetched and
                        // stored before its screen opens.
                        ManagerNet.responseGetAd(callbackOpenAd, currentAdId);
                    } else {
                        // Offline, the description screen opens directly with the scanned id and
                        // no fetch.
                        openActivityDescriptionAd(currentAdId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ManagerApplication.getInstance().showToast(getString(R.string.qr_error));
                }
            } else if (qrStr.contains("akano")) {
                // The buyer's QR text has the form "akano 1234 5678", built in onClick, so
                // splitting on spaces gives three parts and the code is the second and third
                // joined, "12345678", shown as "1234 - 5678".
                String[] result = scanResult.getContents().split(" ");
                // Text that does not split into exactly three parts is ignored with no message.
                if (result.length == 3) {
                    String code = result[1] + result[2];
                    if (code.length() > 4) {
                        ((EditText) findViewById(R.id.input_code)).setText(code.substring(0, 4) + " - " + code.substring(4));
                    } else {
                        ManagerApplication.getInstance().showToast(getString(R.string.qr_error));
                    }
                }
            }
        }
        // Called for every result after the scanner has been handled.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    //-----------------Interface-----------------------------------------------------------------
    private void initInterface() {
        // Навигация
        findViewById(R.id.toolbar_img).setOnClickListener(this);
        ((TextView) findViewById(R.id.toolbar_title)).setText(currentOrder.getTitle());

        // Заполнение основной информации по заказу
        // Номер заказа
        ((TextView) findViewById(R.id.order_id)).setText(getResources().getString(R.string.order_id, currentOrder.getServerId()));
        // Комментарий к статусу заказа
        int resIdcomment = getResources().getIdentifier("order_status_comment" + currentOrder.getStatus(), "string", getPackageName());
        ((TextView) findViewById(R.id.order_comment)).setText(getString(resIdcomment));

        // Buyer view: the total equals the order price, the code is shown rather than typed, and
        // the cancel button is hidden.
        if (currentOrder.getMember() == 0) {
            // Я покупатель
            String calcString = currentOrder.getPrice() + " x 1" + " = ";
            ((TextView) findViewById(R.id.order_calculation)).setText(calcString);
            ((TextView) findViewById(R.id.order_calculation2)).setText(currentOrder.getPrice() + "");
            ((TextView) findViewById(R.id.order_calculation_overall)).setText(currentOrder.getPrice() + "");
            ((TextView) findViewById(R.id.order_partner)).setText(getString(R.string.order_seller));
            ((TextView) findViewById(R.id.title_name_cubable)).setText(currentOrder.getSellerName());
            ((TextView) findViewById(R.id.title_enter_code)).setText(getString(R.string.order_code));

            // Код активации
            findViewById(R.id.code_layout).setVisibility(View.VISIBLE);
            String aviso = currentOrder.getAviso();
            // Codes of eight or more characters are shown as "akano - " plus the first four, " - "
            // and the rest, e.g. "12345678" becomes "akano - 1234 - 5678"; shorter codes are shown
            // as stored.
            if (aviso.length() >= 8) {
                aviso = "akano - " + aviso.substring(0, 4) + " - " + aviso.substring(4);
            }
            ((TextView) findViewById(R.id.title_code)).setText(aviso);
            // The buyer never enters a code, so the input and the activate button are hidden.
            findViewById(R.id.input_code_layout).setVisibility(View.GONE);
            findViewById(R.id.btn_activate_code).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.order_comment_bottom)).setText(getString(R.string.order_code_info_buyer));

            // Кнопка отмены покупки
            findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
        } else {
            // Я продавец
            double percent = Math.floor((currentOrder.getPriceBase() - currentOrder.getPrice()) * 100.0 / currentOrder.getPriceBase() * 100.0) / 100.0;
            // The commission is the share of the base price cut off to two decimals. Example: base
            // 300 and price 280 give 20 × 100 / 300 = 6.666…, times 100 is 666.6…, floored to 666,
            // divided by 100 gives 6.66.
            String calcString = currentOrder.getPriceBase() + " x 1" + " - " + percent + " % = ";
            ((TextView) findViewById(R.id.comission)).setText(percent + " %");
            ((TextView) findViewById(R.id.order_calculation)).setText(calcString);
            ((TextView) findViewById(R.id.order_calculation2)).setText(currentOrder.getPrice() + "");
            ((TextView) findViewById(R.id.order_calculation_overall)).setText(currentOrder.getPrice() + "");
            ((TextView) findViewById(R.id.order_partner)).setText(getString(R.string.order_buyer));
            ((TextView) findViewById(R.id.title_name_cubable)).setText(currentOrder.getBuyerName());
            ((TextView) findViewById(R.id.title_enter_code)).setText(getString(R.string.order_enter_code));

            // Активация кода
            findViewById(R.id.title_comission).setVisibility(View.VISIBLE);
            // Seller view: the code display is hidden and the input with its activate button is
            // shown.
            findViewById(R.id.code_layout).setVisibility(View.GONE);
            findViewById(R.id.input_code_layout).setVisibility(View.VISIBLE);
            // A code passed in the intent is typed into the field, so the watcher reformats it
            // like user input.
            if (!TextUtils.isEmpty(avisoCode)) {
                ((EditText) findViewById(R.id.input_code)).setText(avisoCode);
            }

            findViewById(R.id.btn_activate_code).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_comment_bottom)).setText(getString(R.string.order_code_info_seller));

        }

        // Основная таблица быбора стадии заказа
        ((TextView) findViewById(R.id.order_stage1)).setTextColor(ContextCompat.getColor(this, R.color.black));
        ((TextView) findViewById(R.id.order_stage2)).setTextColor(ContextCompat.getColor(this, R.color.black));
        ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.black));

        // All three stages were reset to black above; each status then marks stages done in gray
        // with a check. Status 0 marks all three, 1 and 13 mark stages two and three, 2 and 3 mark
        // stage three only. Status 4 marks none, and 5, 6, 10 and 16 show the cancel line. Any
        // other status leaves the overall text as the layout has it.
        if (currentOrder.getStatus() == 0) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_proceeding));
            ((TextView) findViewById(R.id.order_stage1)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
            ((TextView) findViewById(R.id.order_stage2)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
            ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
        } else if (currentOrder.getStatus() == 1) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_proceeding));
            ((TextView) findViewById(R.id.order_stage2)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
            ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
        } else if (currentOrder.getStatus() == 2) {
            // Предоплата
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_prepaid));
            ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
        } else if (currentOrder.getStatus() == 3) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_proceeding));
            ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
        } else if (currentOrder.getStatus() == 4) {
            // Оплачен
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_paid));
        } else if (currentOrder.getStatus() == 5) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_cancelled));
            // Status 5 replaces the third stage with the cancel line; status 6 shows the cancel
            // line beside it.
            findViewById(R.id.order_stage3).setVisibility(View.GONE);
            findViewById(R.id.order_stage_cancel).setVisibility(View.VISIBLE);
        } else if (currentOrder.getStatus() == 6) {
            // Заказ отменен
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_cancelled));
            findViewById(R.id.order_stage_cancel).setVisibility(View.VISIBLE);
        } else if (currentOrder.getStatus() == 10) {
            // Произошла ошибка
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_error));
            ((TextView) findViewById(R.id.order_stage_cancel)).setText(getString(R.string.order_status_error));
            findViewById(R.id.order_stage_cancel).setVisibility(View.VISIBLE);
        } else if (currentOrder.getStatus() == 13) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_proceeding));
            ((TextView) findViewById(R.id.order_stage2)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
            ((TextView) findViewById(R.id.order_stage3)).setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
            ((TextView) findViewById(R.id.order_stage3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_order, 0, 0, 0);
        } else if (currentOrder.getStatus() == 16) {
            ((TextView) findViewById(R.id.order_overall)).setText(getString(R.string.order_overall_cancelled));
            ((TextView) findViewById(R.id.order_stage_cancel)).setText(getString(R.string.order_status6));
            findViewById(R.id.order_stage_cancel).setVisibility(View.VISIBLE);
        }


        // Обработка вывода информации по коду и таймеру
        if (currentOrder.getStatus() == 5 || currentOrder.getStatus() == 6 || currentOrder.getStatus() == 10 || currentOrder.getStatus() == 16 || currentOrder.getStatus() == 4 || currentOrder.getStatus() == 3) {
            // Statuses 3, 4, 5, 6, 10 and 16 hide the code, its input, the activate and cancel
            // buttons and the bottom note; every other status keeps them and starts the countdown.
            findViewById(R.id.title_enter_code).setVisibility(View.GONE);
            findViewById(R.id.code_layout).setVisibility(View.GONE);
            findViewById(R.id.title_code).setVisibility(View.GONE);
            findViewById(R.id.input_code_layout).setVisibility(View.GONE);
            findViewById(R.id.btn_activate_code).setVisibility(View.GONE);
            findViewById(R.id.order_comment_bottom_layout).setVisibility(View.GONE);
            findViewById(R.id.btn_cancel_order).setVisibility(View.GONE);
        } else {
            // Only orders still in progress get a countdown.
            initTimer();
        }

        final View container = findViewById(R.id.container_description);
        // Measure specs of 0 are unspecified in both directions, so the view reports its wanted
        // size before layout has run.
        container.measure(0, 0);
        // The measured height is used as the side of the square ad image.
        widthImageBannerAd = container.getMeasuredHeight();


    }

    /**
     * Shows the time left as a countdown; the timer text becomes visible even when no timer
     * starts.
     */
    private void initTimer() {
        findViewById(R.id.timer_text).setVisibility(View.VISIBLE);
        long timeLeft = currentOrder.getCurendtimemillis();
        // A remaining time of zero or less starts no timer, so the text keeps whatever the layout
        // holds.
        if (timeLeft > 0) {
            // Ticks once a second until the stored remaining milliseconds run out.
            timer = new CountDownTimer(timeLeft, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Hours are not wrapped at 24. Example: 90061000 ms gives 90061 s, so seconds
                    // 1, minutes 1501 % 60 = 1, hours 25, shown as "25:01:01".
                    long second = (millisUntilFinished / 1000) % 60;
                    long minute = (millisUntilFinished / (1000 * 60)) % 60;
                    long hour = (millisUntilFinished / (1000 * 60 * 60));
                    String time = String.format("%02d:%02d:%02d", hour, minute, second);
                    String timerString = getString(R.string.order_timer1) + " " + time + " " + getString(R.string.order_timer2);
                    ((TextView) findViewById(R.id.timer_text)).setText(timerString);
                }

                // Replaces the countdown with the end message once time has run out.
                public void onFinish() {
                    ((TextView) findViewById(R.id.timer_text)).setText(getString(R.string.order_timer_end));
                }
            }.start();
        }
    }


    /**
     * Fills the chat title from the partner: name, online state and avatar; with no partner the
     * title keeps what initInterface wrote.
     */
    private void updateInterfaceCubable() {
        if (partner != null) {
            // Only when both first and last names are empty is the no-name text shown; otherwise
            // the display name is used.
            if (TextUtils.isEmpty(partner.getFname()) && TextUtils.isEmpty(partner.getLname())) {
                namePartner.setText(getString(R.string.title_no_name_chat));
            } else {
                namePartner.setText(partner.getDisplayName());
            }

            onlinePartner.checkIndicator(partner.isOnsite());
            onlinePartnerText.checkIndicator(partner.isOnsite());
            // An empty avatar URL is passed as null, so Picasso starts no request and only the
            // placeholder is shown.
            Picasso.with(this).load(TextUtils.isEmpty(partner.getUrlAvatar()) ? null : partner.getUrlAvatar()).placeholder(R.drawable.placeholder_seller).into(avatarPartner);
        }
    }

    /**
     * Shows the ad banner for the order's product and sizes its image as a square of
     * widthImageBannerAd.
     */
    private void updateInterfaceCurrentAd() {
        ImageView img = (ImageView) findViewById(R.id.img_ad);

        if (currentOrder.getProductId() != 0) {
            // Only an order with a product id gets a visible, clickable banner; the publication
            // date shown is the first ten characters, so it must be at least that long.
            findViewById(R.id.banner_description_ad).setVisibility(View.VISIBLE);
            findViewById(R.id.banner_description_ad).setOnClickListener(onClickBannerCurrentAd);
            Picasso.with(this).load(currentOrder.getUrlPictureSmall()).placeholder(R.drawable.placeholder_ad).into(img);
            ((TextView) findViewById(R.id.title_price)).setText(currentOrder.getPrice() + "");
            ((TextView) findViewById(R.id.title_ad)).setText(currentOrder.getTitle());
            ((TextView) findViewById(R.id.title_date_created_ad)).setText(currentOrder.getPubdate().substring(0, 10));
            findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }

        // Applied even when the banner stays hidden, using the size computed in initInterface.
        img.setLayoutParams(new RelativeLayout.LayoutParams(
                widthImageBannerAd,
                widthImageBannerAd));

    }

    /**
     * Fetches the order's ad from the server; the reply is handled by callbackOpenAd.
     */
    private View.OnClickListener onClickBannerCurrentAd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("TAG", "Открытие окна с описанием товара: " + currentOrder.getTitle());
            ManagerNet.responseGetAd(callbackOpenAd, currentOrder.getProductId());

        }
    };

    /** Reply to an ad fetch (the order's own ad, or a scanned one): opens the ad that was parsed. */
    private Handler callbackOpenAd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The shared progress dialog is dismissed before the reply is checked, so it closes on
            // a failed fetch as well.
            ManagerProgressDialog.dismiss();
            if (msg.obj != null) {
                try {
                    // The message object is the raw response body; a parse error is only logged
                    // and no screen opens.
                    Ad ad = ManagerJSONParsing.parseAd((byte[]) msg.obj);
                    if (ad != null) {
                        // The ad is parsed and stored before its description screen opens.
                        openActivityDescriptionAd(ad.getServerId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Unread counters are refreshed only when a partner was resolved in onCreate.
        if (partner != null) {
            // Обновление счетчиков некоспользуемых сообщению у чатов
            ManagerChats.getInstance().updateDataResponseNumMessage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Unread counters are refreshed on every destroy, including when onCreate found no order.
        ManagerChats.getInstance().updateDataResponseNumMessage();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; ids not listed do nothing.
        switch (v.getId()) {
            case R.id.toolbar_img:
                onBackPressed();
                break;
            case R.id.btn_contact_online:
                findViewById(R.id.container_show_contact).setVisibility(View.VISIBLE);
                break;
            case R.id.cancel_contact:
                findViewById(R.id.container_show_contact).setVisibility(View.GONE);
                break;
            case R.id.btn_contact_messages:
                openActivityChat();
                break;
            case R.id.btn_qr_code_buyer:
                try {
                    // The QR text is "akano", the first four characters of the code and the rest,
                    // separated by spaces, the form onActivityResult splits on the seller's phone.
                    // A code shorter than four characters throws here and the overlay stays
                    // hidden.
                    String barcode = "akano " + currentOrder.getAviso().substring(0, 4) + " " + currentOrder.getAviso().substring(4);
                    // If encoding fails with an illegal argument, null comes back and the overlay
                    // opens with an empty image.
                    Bitmap bitmap = encodeAsBitmap(barcode, 800, 800);
                    ((ImageView) findViewById(R.id.img_qr)).setImageBitmap(bitmap);
                    containerQR.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Opens the scanner; its result comes back through onActivityResult.
            case R.id.btn_qr_code_seller:
                // Открытие окна со сканером
                new IntentIntegrator(this).initiateScan();
                break;
            case R.id.container_qr:
                // Hides the overlay on tap; a tap while it is already hidden changes nothing.
                if (containerQR.getVisibility() == View.VISIBLE) {
                    containerQR.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_activate_code: {
                // The dialog stays up until callbackResponseActivateCode dismisses it.
                progressDialog.setMessage(getResources().getString(R.string.order_activating));
                progressDialog.show();
                String textCode = ((EditText) findViewById(R.id.input_code)).getText().toString().trim();
                // The display separators are removed, so "1234 - 5678" is sent as "12345678".
                textCode = textCode.replace(" ", "");
                textCode = textCode.replace("-", "");
                ManagerNet.responseActivateCode(callbackResponseActivateCode, currentOrder.getOrder(), textCode);
                break;
            }
            case R.id.btn_cancel_order: {
                // The order reference is sent for cancellation; callbackResponseCancelOrder
                // dismisses the dialog and reads the reply.
                progressDialog.setMessage(getResources().getString(R.string.order_cancelling));
                progressDialog.show();
                ManagerNet.responseCancelOrder(callbackResponseCancelOrder, currentOrder.getOrder());
                break;
            }
        }
    }

    /**
     * Opens the ad description screen for a server id; reused by the banner reply and by an
     * offline scan.
     */
    private void openActivityDescriptionAd(long adId) {
        Intent intent = new Intent(ActivityOrder.this, ActivityDescriptionAd.class);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, adId);
        startActivity(intent);
    }

    private void openActivityChat() {
        // Guests get a toast instead of a chat.
        if (!ManagerApplication.getInstance().isAuthUser()) {
            ManagerApplication.getInstance().showToast(R.string.message_please_auth);
        } else {
            // The chat is tied to the order's product as an ad chat, so an order with no product
            // id opens nothing.
            if (currentOrder.getProductId() != 0) {
                Intent intent = new Intent(ActivityOrder.this, ActivityChat.class);
                intent.putExtra(ActivityChat.KEY_REASON_TYPE, Chat.REASON_TYPE.AD);
                intent.putExtra(ActivityChat.KEY_REASON, currentOrder.getProductId());
                // The partner is set again right before the chat starts, so the chat screen reads
                // this order's partner.
                ManagerChats.getInstance().setCurrentClubable(partner);
                Log.v("TAG", "Партнер: " + partner);
                Log.v("TAG", "Мой акк: " + ManagerApplication.getInstance().getCurrentUser());

                startActivity(intent);
            }
        }
    }


    // Переопределенная аппаратная кнока назад
    @Override
    public void onBackPressed() {
        // Back closes the contact panel first, then the QR overlay, and only then leaves the
        // screen.
        if (containerShowContact.getVisibility() == View.VISIBLE) {
            containerShowContact.setVisibility(View.GONE);
        } else if (containerQR.getVisibility() == View.VISIBLE) {
            containerQR.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }


    /**
     * Draws a QR code for the text into a bitmap with the logo over its centre; an illegal
     * argument gives null and a WriterException goes to the caller.
     */
    private Bitmap encodeAsBitmap(String str, int width, int height) throws WriterException {
        BitMatrix result;
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        // The highest error-correction level lets the code still scan with part of it covered by
        // the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 2);
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // The bit matrix is copied row by row, index y × w + x, black for set modules.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
        Canvas canvas = new Canvas(bitmap);
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        // The logo is decoded at its stored pixel size without density scaling, then scaled into
        // the rectangle below.
        myOptions.inScaled = false;
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.a_on_white_168, myOptions);
        // The logo goes into a fixed pixel rectangle rather than one derived from width and
        // height.
        Rect rect = new Rect(289 + 27, 289 + 27, 289 + 111 + 84, 289 + 111 + 84);
        canvas.drawBitmap(logo, null, rect, null);
        return bitmap;
    }


    /**
     * Works in two taps: when the phone field already holds a number starting with "+" it calls
     * it, otherwise it loads the seller's number into the field.
     */
    public void onClickContactPhone(View view) {
        TextView phoneNumberView = (TextView) findViewById(R.id.contact_phone);
        phoneNumber = phoneNumberView.getText().toString();
        // An empty field is checked first, so substring is never called on empty text.
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.substring(0, 1).equals("+")) {
            // From Android 6 the call waits for a runtime permission; older versions dial straight
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkCallPermission();
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
        } else {
            // The number always comes from the seller, whichever side the user is on.
            phoneNumber = seller.getPhone();
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumberView.setText(getString(R.string.title_no_phone));
                phoneNumberView.setTypeface(null, Typeface.ITALIC);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.gray_chat_date_text));
            } else {
                phoneNumberView.setTypeface(null, Typeface.NORMAL);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.black));
                phoneNumberView.setText(phoneNumber);
                // Only while online, the server is told the phone was requested; the null handler
                // means no reply is read.
                if (ManagerApplication.getInstance().isConnectToInternet(false))
                    ManagerNet.responseAdGetPhone(null, currentOrder.getProductId());
            }

        }
    }

    public void onClickContactVideo(View view) {
        // The media type comes from the view's tag, which must parse as an integer or this throws.
        int typeMediaInt = Integer.parseInt(view.getTag().toString());
        responseMedia(typeMediaInt);
    }

    public void onClickContactAudio(View view) {
        int typeMediaInt = Integer.parseInt(view.getTag().toString());
        responseMedia(typeMediaInt);
    }

    /**
     * Asks ManagerChats to create a call message to the partner with a free reason type; the reply
     * goes to callbackMedia.
     */
    private void responseMedia(int typeMedia) {

        ManagerChats.getInstance().createMessageVideoChat(callbackMedia, typeMedia, partner.getUserpaspId(), partner.getUserpaspId(), Chat.REASON_TYPE.FREE.getNumber(), 0);
    }

    /**
     * Opens the call room once the created chat message arrives; a null object opens nothing.
     */
    Handler callbackMedia = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                ChatMessage message = (ChatMessage) msg.obj;
                // The message's server id is used as the room id; all three values are cast down
                // to int.
                openActivityCall((int) message.getServerId(), (int) message.getTypeMessage(), (int) message.getChatId());
            }
        }
    };

    /**
     * Joins the call room through ManagerChats, passing the room id as text.
     */
    private void openActivityCall(int idRoom, int typeChat, int chatId) {
        ManagerChats.connectToRoom(ActivityOrder.this, idRoom + "", typeChat, chatId);

    }


    /**
     * Dials at once when the call permission is granted, otherwise asks for it and lets
     * onRequestPermissionsResult dial.
     */
    private void checkCallPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back later with REQUEST_CODE_CALL_PERMISSION; phoneNumber must
            // still hold the number then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CODE_CALL_PERMISSION);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CALL_PERMISSION: {
                // The results array can be empty when the request was interrupted, which counts as
                // a denial and shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is checked again before the call intent starts.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.no_call_permission),
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                break;

        }
    }

    // Обработчики сервера

    private Handler callbackResponseActivateCode = new Handler() {
        // Reads the activation reply; anything other than status ok, including a null body or bad
        // JSON, ends in errorActivate.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            boolean error = true;
            // Stays at 99 unless the server reports a wrong code with an attempt count, and 99
            // falls into the generic message in errorActivate.
            int attempt = 99;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.has("status")) {
                        // On success the analytics event, the toast, the result code and finish
                        // run in that order.
                        if (obj.getString("status").equals("ok")) {
                            error = false;
                            // Завешение активации объявления с отправкой Firebase-евента
                            completeActivateAd();
                            // Сообщение об успешной активации
                            ManagerApplication.getInstance().showToast(getString(R.string.order_success_activate));
                            // Закрытие Активити
                            Intent intent = new Intent();
                            // This result tells the caller the order changed. Cancel uses the same
                            // code.
                            setResult(ActivityMyOrders.RESULT_CODE_UPDATE_ORDER, intent);
                            finish();
                        } else {
                            // Example: {"status":"fail","errorcode":"error_aviso","attempt":1}
                            // sets attempt to 1 and shows the one-attempt dialog; other error
                            // codes keep 99.
                            if (obj.has("errorcode")) {
                                if (obj.getString("errorcode").equals("error_aviso")) {
                                    if (obj.has("attempt")) {
                                        attempt = obj.getInt("attempt");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // One place reports every failure, whether from the network, the parse or a rejected
            // code.
            if (error) {
                errorActivate(attempt);
            }
        }
    };

    /**
     * Reads the cancellation reply; only status ok counts as success, and every other outcome
     * shows the cancel error toast.
     */
    private Handler callbackResponseCancelOrder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            // Starts as failure so a null body, bad JSON or any other status falls through to the
            // error toast.
            boolean error = true;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.has("status")) {
                        if (obj.getString("status").equals("ok")) {
                            error = false;

                            // Сообщение об успешной отмене
                            ManagerApplication.getInstance().showToast(getString(R.string.order_success_cancel));
                            // Закрытие Активити
                            Intent intent = new Intent();
                            setResult(ActivityMyOrders.RESULT_CODE_UPDATE_ORDER, intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getString(R.string.order_error_cancel));
            }
        }
    };

    /**
     * Logs activation as a purchase event whose value parameter is the fixed text, not an amount.
     */
    private void completeActivateAd() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Order activation");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

    }

    /**
     * Picks the dialog by attempt count: zero or less, one, two, and any other count the generic
     * activation error.
     */
    private void errorActivate(int attempt) {
        if (attempt <= 0) {
            ManagerAlertDialog.showDialog(this, R.string.order_error_activate_0_attempts);
        } else if (attempt == 1) {
            ManagerAlertDialog.showDialog(this, R.string.order_error_activate_1_attempts);
        } else if (attempt == 2) {
            ManagerAlertDialog.showDialog(this, R.string.order_error_activate_2_attempts);
        } else {
            ManagerAlertDialog.showDialog(this, R.string.order_error_activate);
        }
    }
}
