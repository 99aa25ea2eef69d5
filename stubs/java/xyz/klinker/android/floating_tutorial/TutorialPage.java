// Stand-in for the floating-tutorial library (xyz.klinker.android.floating_tutorial), which can't
// be had here: one page of a FloatingTutorialActivity. It is a FrameLayout, so findViewById finds
// the views of the layout that setContentView inflates into it. initPage() runs once, before the
// page is first shown; animateLayout() runs each time the page is shown.
package xyz.klinker.android.floating_tutorial;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public abstract class TutorialPage extends FrameLayout {

    public TutorialPage(Activity activity) {
        super(activity);
    }

    public abstract void initPage();

    public void animateLayout() {
    }

    public void setContentView(int layoutRes) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
    }

    public void setBackgroundColorResource(int colorRes) {
        setBackgroundColor(getResources().getColor(colorRes, getContext().getTheme()));
    }
}
