// Stand-in for the Facebook SDK's profile (sign-in service): the signed-in account's profile picture.
package com.facebook;

import android.net.Uri;

public final class Profile {
    static Profile current;

    private final Uri picture;

    Profile(Uri picture) {
        this.picture = picture;
    }

    /** Follows the current access token; null without a token or when the account has no picture. */
    public static Profile getCurrentProfile() {
        return AccessToken.getCurrentAccessToken() == null ? null : current;
    }

    /** The account's picture URL as given; the size is not applied. */
    public Uri getProfilePictureUri(int width, int height) {
        return picture;
    }
}
