package com.zendaza.argo.Others;

import com.zendaza.argo.R;

/**
 * Country flags by ISO country code: placeholder pictures, Korea's own and one for every other code.
 */
public class FlagData {

    public static class Country {
        private final int drawableId;

        Country(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() { return drawableId; }
    }

    public static Country valueOf(String countryCode) {
        return new Country("KR".equalsIgnoreCase(countryCode) ? R.drawable.flag_kr : R.drawable.flag_default);
    }
}
