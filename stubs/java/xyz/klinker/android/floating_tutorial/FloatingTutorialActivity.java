// Stand-in for the floating-tutorial library (xyz.klinker.android.floating_tutorial), which can't
// be had here: a small working tutorial. It shows the pages from getPages() one at a time above a
// button (id android.R.id.button1) labelled "Next", or "Finish" on the last page. Each page's
// initPage() runs once, when the activity is created; its animateLayout() runs whenever it is
// shown. Finish sets RESULT_OK and finishes; back leaves with RESULT_CANCELED.
package xyz.klinker.android.floating_tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class FloatingTutorialActivity extends Activity {

    private static final String STATE_PAGE = "floating_tutorial_page";

    private final List<TutorialPage> pages = new ArrayList<>();
    private FrameLayout pageHolder;
    private Button nextButton;
    private int current;

    public abstract List<TutorialPage> getPages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pages.addAll(getPages());
        if (pages.isEmpty()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        for (TutorialPage page : pages) {
            page.initPage();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pageHolder = new FrameLayout(this);
        root.addView(pageHolder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        nextButton = new Button(this);
        nextButton.setId(android.R.id.button1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        root.addView(nextButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        int start = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE, 0);
        showPage(Math.max(0, Math.min(start, pages.size() - 1)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, current);
    }

    private void next() {
        if (current < pages.size() - 1) {
            showPage(current + 1);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showPage(int index) {
        current = index;
        TutorialPage page = pages.get(index);
        pageHolder.removeAllViews();
        pageHolder.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nextButton.setText(index == pages.size() - 1 ? "Finish" : "Next");
        page.animateLayout();
    }
}
