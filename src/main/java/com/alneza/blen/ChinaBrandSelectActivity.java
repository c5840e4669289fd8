/*
 * Shows two logo buttons and saves the chosen brand through the sm settings object inherited from
 * BLENActivity, then opens the intro or the key list. Both handlers mark a brand as selected and
 * store its BrandType before navigating, so the next screen can read the choice.
 */
package com.alneza.blen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.MainKeyListActivity;

/**
 * ChinaBrandSelectActivity <br/><br/>
 * YALE / ELVIMEX 중 사용자가 brand 를 선택하는 activity
 */

public class ChinaBrandSelectActivity extends BLENActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_china_brand_select);
        ImageButton yaleLogoImageButton = (ImageButton) findViewById(R.id.yaleLogo);
        ImageButton elvimexImageButton = (ImageButton) findViewById(R.id.elvimexLogo);
        
        // Sets the second button's image in code to the _40_logo drawable, replacing whatever
        // image the layout gave it.
        elvimexImageButton.setImageResource(R.drawable._40_logo);

        yaleLogoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sm.setBrandSelected(true);
                sm.setSelectedBrand(BrandType.YALE);
                goToMain();
            }
        });

        elvimexImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sm.setBrandSelected(true);
                sm.setSelectedBrand(BrandType.ELVIMEX);
                goToMain();
            }
        });
    }

    /**
     * Starts the next screen without finishing this one, so this screen stays on the back stack.
     */
    private void goToMain(){
        if( ! sm.isFirstKeyRegistered()) {
            // Intro - intro 를 통해 main 으로
            startActivity(new Intent(getApplicationContext(),
                    ActivityIntro.class));
        } else {
            // main
            startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));
        }
    }

    /**
     * Numeric brand codes: YALE is 1 and ELVIMEX is 2. toString returns the same code as text, so
     * ELVIMEX gives "2".
     */
    public enum BrandType {
        YALE(1), ELVIMEX(2);

        public int type;

        private BrandType(int type) {
            this.type = type;
        }

        public String toString() {
            if (this == YALE)
                return "1";

            return "2";
        }

        /**
         * Maps a stored code back to a brand. Any value other than 1 or 2, such as 0 or 3, falls
         * back to YALE.
         */
        public static BrandType getBrandType(int val) {
            if (val == 1)
                return YALE;

            if (val == 2)
                return ELVIMEX;

            return YALE;
        }
    }
}
