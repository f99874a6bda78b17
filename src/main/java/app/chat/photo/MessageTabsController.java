/*
 * Keeps a single shared record of which message tab fragment is shown, so incoming messages reach
 * the visible conversation grid. showTab builds the messages view pager and its tabs and sets
 * currentFragment, both at first and on every page change. postMessage reads currentFragment and
 * posts the update to the adapter's activity.
 */
package app.chat.photo;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.CustomTabLayout;

import app.api.mapper.ActivityStack;
import app.support.CrashReporter;

public class MessageTabsController {
    public MessageTabFragment currentFragment = null;
    /**
     * Until showTab has run, currentFragment is null and postMessage does nothing.
     */
    public static MessageTabsController INSTANCE = new MessageTabsController();

    public void postMessage(Long userId, String messageText) {
        if(currentFragment !=null){
            MessageGridController controller = (MessageGridController) currentFragment.presenter;
            if (controller != null) {
                ConversationGridAdapter adapter = (ConversationGridAdapter) controller.adapter;
                if (adapter != null) {
                    try {
                        // The grid update runs on the UI thread of the adapter's activity,
                        // whichever thread delivered the message.
                        adapter.activity.runOnUiThread(new TypingRunnable(adapter, userId, messageText));
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, true);
                    }
                }
            }
        }
    }

    public void showTab(final MainActivity activity, int index){
        try {
            ViewPager vPager = (ViewPager) ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.main_view_pager, R.id.main_view_pager);
            activity.showDynamicContent(vPager, R.string.left_menu_messages);
            final MessageTabsAdapter adapter = new MessageTabsAdapter(activity.getSupportFragmentManager());

            // Each page change records the selected fragment with its position, so currentFragment
            // keeps following the tab the user picks.
            vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Switch the current tab fragment
                    MessageTabFragment fragment = adapter.fragments[i];
                    fragment.tabIndex = i;
                    currentFragment = fragment;
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            vPager.setAdapter(adapter);
            CustomTabLayout tabLayout = activity.getPageTabs();
            tabLayout.setTabMode(0);
            tabLayout.setupWithViewPager(vPager);
            // The starting tab is also recorded here directly, so currentFragment names it without
            // relying on a page change event; index must lie within adapter.fragments.
            MessageTabFragment fragment = adapter.fragments[index];
            fragment.tabIndex = index;
            currentFragment = fragment;
            tabLayout.getTabAt(index).select();
            tabLayout.setVisibility(View.VISIBLE);
        }catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

}
