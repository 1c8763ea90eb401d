/*
 * Shows one of three tutorial screens in a dialog and logs which one the user closed. showTutorial
 * inflates the layout for the given page and wires the OK button. For page 1 it also sets up a
 * two-image pager with left and right arrows whose states follow the selected image. It then sets
 * the content and shows the dialog. The stored page decides which analytics event OK logs, and the
 * pager and arrows exist only after a page 1 call.
 */
package it.selretra.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;

public final class TutorialDialog extends Dialog implements View.OnClickListener {
    View okButton;
    private Context context;
    private View currentView;
    private ViewPager pager;
    private View indicator;
    View indicators;
    TextView tipText;
    View leftArrow;
    View rightArrow;
    /**
     * Stored exactly as passed to showTutorial, including numbers that have no layout of their
     * own.
     */
    private int page = 0;

    public TutorialDialog(final Context context) {
        super(context, R.style.TutorialDialog);
        this.context = context;
    }

    public final void showTutorial(final int page) {
        switch (page) {
            case 0:
                currentView = getLayoutInflater().inflate(
                        R.layout.tutorial_deck_list, null);
                break;
            case 1:
                currentView = getLayoutInflater().inflate(
                        R.layout.tutorial_grid, null);
                break;
            case 2:
                currentView = getLayoutInflater().inflate(
                        R.layout.tutorial_stack_layout, null);
                break;
            // Any other page number falls back to the deck list layout. page still keeps the given
            // number, so OK then logs no event.
            default:
                currentView = getLayoutInflater().inflate(
                        R.layout.tutorial_deck_list, null);
                break;
        }
        this.page = page;

        // Every layout used here must provide tv_ok and tv_tip, since the listener is attached
        // without a null check.
        okButton = currentView.findViewById(R.id.tv_ok);
        tipText = (TextView) currentView.findViewById(R.id.tv_tip);
        okButton.setOnClickListener(this);

        if (this.page == 1) {
            pager = (ViewPager) currentView.findViewById(R.id.view_pager);
            pager.setAdapter(new TutorialPagerAdapter(context));

            leftArrow = currentView.findViewById(R.id.iv_left);
            leftArrow.setOnClickListener(this);
            rightArrow = currentView.findViewById(R.id.iv_right);
            rightArrow.setOnClickListener(this);
            indicator = currentView.findViewById(R.id.indicator_01);
            indicators = currentView.findViewById(R.id.indicators);
            // The pager starts on its first image, so OK stays hidden and the left arrow stays
            // invisible and disabled until the second image is reached.
            okButton.setVisibility(View.GONE);
            leftArrow.setVisibility(View.INVISIBLE);
            leftArrow.setEnabled(false);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Only positions 0 and 1 occur because the adapter holds two images. The
                    // second image is the last one, so it hides the right arrow and the indicators
                    // and reveals OK to close the tutorial.
                    if (position == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                        leftArrow.setEnabled(false);
                        rightArrow.setVisibility(View.VISIBLE);
                        rightArrow.setEnabled(true);
                        okButton.setVisibility(View.GONE);
                        indicators.setVisibility(View.VISIBLE);
                        tipText.setText(R.string.tutorial_grid_tips_01);
                    } else if (position == 1) {
                        leftArrow.setVisibility(View.VISIBLE);
                        leftArrow.setEnabled(true);
                        rightArrow.setVisibility(View.INVISIBLE);
                        rightArrow.setEnabled(false);
                        okButton.setVisibility(View.VISIBLE);
                        indicators.setVisibility(View.GONE);
                        tipText.setText(R.string.tutorial_grid_tips_02);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        }
        // The content is replaced on each call, so calling showTutorial again swaps the screen
        // inside the same dialog.
        setContentView(currentView);

        show();
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                switch (page) {
                    case 0:
                        AnalyticsTracker.logEvent(context, "Click_LeftDrawer_TutorialDialog");
                        break;
                    case 1:
                        AnalyticsTracker.logEvent(context, "Click_GridView_TutorialDialog");
                        break;
                    case 2:
                        AnalyticsTracker.logEvent(context, "Click_StackView_TutorialDialog");
                        break;
                    default:
                        break;
                }
                this.dismiss();
                break;
            // The arrows are wired only for page 1, so pager is set whenever these cases can be
            // reached. Each arrow jumps straight to the first or second image.
            case R.id.iv_left:
                pager.setCurrentItem(0);
                break;
            case R.id.iv_right:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Serves the fixed images of the page 1 tutorial, creating a plain ImageView for each
     * position.
     */
    private static final class TutorialPagerAdapter extends PagerAdapter {
        private Context context;
        private int[] images = {R.drawable.ic_tutorial_02,
                R.drawable.ic_tutorial_03};

        public TutorialPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so comparing identity
            // is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called, instead of keeping existing views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(context);
            image.setImageResource(images[position]);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added when the pager drops that page.
            container.removeView((View) object);
        }
    }
}
