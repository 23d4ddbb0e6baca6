/*
 * Hosts the saved-search list held by a LocalDBListFragment declared in the layout, with a header
 * button that toggles the fragment's edit mode. The button text is set in onEdit when the user
 * taps it, and reset through the fragment's EditModeListener when edit mode ends some other way.
 * Back swipes and the back button both close the screen with a slide-out animation. onResume
 * recreates the activity when the app-wide night mode no longer matches this one.
 */
package com.wellatro.lastmile.ui.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseFragmentActivity;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import unnamed.Analytics;

public class FavoriteSearchActivity extends HipuBaseFragmentActivity {
    
    /**
     * Looked up by id after setContentView, so it is only available once onCreate has inflated the
     * layout.
     */
    private LocalDBListFragment listFragment ;
    private TextView editButton ;
    private Handler handler ;
    
    public void onBack(View v) {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageName = "uiFavSearch" ;
        super.onCreate(savedInstanceState) ;
        
        if (nightMode) {
            if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
                getWindow().getDecorView().setBackgroundColor(
                        getResources().getColor(R.color.navi_bar_bg_nt));
            }
        } else {
            if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
                getWindow().getDecorView().setBackgroundColor(
                        getResources().getColor(R.color.navi_bar_bg));
            }
        }
        // Created in onCreate so onResume can post the delayed recreate through it.
        handler = new Handler();
        if (nightMode) {
            setContentView(R.layout.favorite_search_layout_night);
        } else {
            setContentView(R.layout.favorite_search_layout);
        }
        
        ((SwipableVerticalLinearLayout) findViewById(R.id.root_container)).setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {
            
            @Override
            public void onSwipeEnd() {
            }
            
            @Override
            public void onSwipeStart() {
            }
            
            @Override
            public void onSwipeBack() {
                // onBack ignores its View argument, so passing null is enough here.
                onBack(null);
            }
        });

        editButton = (TextView) findViewById(R.id.btn_edit);
        listFragment = (LocalDBListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_db_list);
        // Only the return to the edit label is handled here, because entering edit mode always
        // goes through onEdit, which sets the cancel label itself.
        listFragment.setEditModeListener(new LocalDBListFragment.EditModeListener() {
            
            @Override
            public void onEditModeChanged() {
                if (!listFragment.isEditMode()) {
                    editButton.setText(FavoriteSearchActivity.this.getString(R.string.edit_channel));
                }
            }
        });
        
        Analytics.trackPage(this, "PageFavorite");
    }
    
    /**
     * Toggles the mode and the label together: when not in edit mode, a tap enters it and the
     * label becomes cancel; a second tap exits it and restores the edit label.
     */
    public void onEdit(View v) {
        if (listFragment.isEditMode()) {
            listFragment.exitEditMode();
            editButton.setText(getString(R.string.edit_channel));
        } else {
            listFragment.enterEditMode();
            editButton.setText(getString(R.string.cancel));
        }
    }
    
    /**
     * recreate exists only from API 11, which the SDK check below enforces.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume() ;
        HipuApplication config = HipuApplication.getInstance() ;
        // Recreate to apply a night mode change made elsewhere
        if( config.nightMode!=nightMode ) {
            // SDK_INT > 10 means API 11 or newer; on older devices a mismatch is left as it is.
            if( Build.VERSION.SDK_INT > 10 ) {
                // The field is flipped before posting, so another onResume before the recreate
                // finds the modes equal and posts nothing more.
                nightMode = !nightMode ;
                // Posted 1 ms later instead of calling recreate directly inside onResume.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        recreate() ;
                    }
                    
                }, 1) ;
            }   
        } 
    }
}
