// Stand-in for SwipeRevealLayout's ViewBinderHelper (com.chauthai, not served here): a small working
// replacement, not the real library. It remembers, per id, whether a row is open and whether its
// swipe is locked, so a recycled SwipeRevealLayout shows the state of the row it is bound to. As
// in the real library's default, it does not close other rows by itself: callers keep one row
// open by calling closeLayout on the one opened before.
package com.chauthai.swipereveallayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private final Map<String, Boolean> mapOpened = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private final Map<String, SwipeRevealLayout> mapLayouts = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
    private final Set<String> lockedSwipeSet = Collections.synchronizedSet(new HashSet<String>());

    public void bind(SwipeRevealLayout swipeLayout, final String id) {
        // A recycled layout drops the id it showed before.
        mapLayouts.values().remove(swipeLayout);
        mapLayouts.put(id, swipeLayout);
        swipeLayout.setStateListener(null);
        if (Boolean.TRUE.equals(mapOpened.get(id))) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(boolean opened) {
                mapOpened.put(id, opened);
            }
        });
        swipeLayout.setLockDrag(lockedSwipeSet.contains(id));
    }

    public void closeLayout(String id) {
        mapOpened.put(id, false);
        SwipeRevealLayout layout = mapLayouts.get(id);
        if (layout != null) {
            layout.close(true);
        }
    }

    public void lockSwipe(String... id) {
        setLockSwipe(true, id);
    }

    public void unlockSwipe(String... id) {
        setLockSwipe(false, id);
    }

    private void setLockSwipe(boolean lock, String... id) {
        if (lock) {
            lockedSwipeSet.addAll(Arrays.asList(id));
        } else {
            lockedSwipeSet.removeAll(Arrays.asList(id));
        }
        for (String s : id) {
            SwipeRevealLayout layout = mapLayouts.get(s);
            if (layout != null) {
                layout.setLockDrag(lock);
            }
        }
    }
}
