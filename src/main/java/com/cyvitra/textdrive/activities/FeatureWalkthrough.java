/*
 * Floating tutorial of three pages, each an anonymous TutorialPage that sets its own layout in
 * initPage and animates chosen views in animateLayout through AnimationHelper. getPages returns
 * them in the order they are added.
 */
package com.cyvitra.textdrive.activities;

import com.cyvitra.textdrive.AnimationHelper;
import com.cyvitra.textdrive.R;

import java.util.ArrayList;
import java.util.List;

import xyz.klinker.android.floating_tutorial.FloatingTutorialActivity;
import xyz.klinker.android.floating_tutorial.TutorialPage;

@SuppressWarnings("ALL")
public class FeatureWalkthrough extends FloatingTutorialActivity {

    @Override
    public List<TutorialPage> getPages() {

        List<TutorialPage> pages = new ArrayList<>();

        pages.add(new TutorialPage(this) {
            @Override
            public void initPage() {
                // The first and third pages set a background colour resource, while the second
                // sets none.
                setContentView(R.layout.feature_walkthrough_page_1);
                setBackgroundColorResource(R.color.darkBackgroundColor);
            }

            @Override
            public void animateLayout() {
                // findViewById searches the layout that initPage set for this page, so these ids
                // must exist in feature_walkthrough_page_1.
                AnimationHelper.animateGroup(findViewById(R.id.feature_one_image),
                        findViewById(R.id.bottom_text));
            }
        });

        pages.add(new TutorialPage(this) {
            @Override
            public void initPage() {
                setContentView(R.layout.feature_walkthrough_page_2);
            }

            @Override
            public void animateLayout() {
                AnimationHelper.animateGroup(findViewById(R.id.bottom_text));
            }
        });

        pages.add(new TutorialPage(this) {
            @Override
            public void initPage() {
                setContentView(R.layout.feature_walkthrough_page_3);
                setBackgroundColorResource(R.color.colorPrimary);
            }

            @Override
            public void animateLayout() {
                // The third page animates its two top text views instead of a bottom text.
                AnimationHelper.animateGroup(findViewById(R.id.top_text1),
                        findViewById(R.id.top_text2));
            }
        });

        return pages;
    }
}
