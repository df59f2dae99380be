/*
 * Binds three spinners to filter codes that are kept as strings in shared preferences, where the
 * first code of each list stands for everything. Each real change is saved and the full set of
 * three is sent to the parent as SET_FILTER, and building the view sends it once as well. The
 * parent's messages refresh the gem count, apply a region stored by other code, and hide or show
 * the camera preview.
 */
package com.zendaza.argo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Page 0 of the call tab: the camera preview, the remaining gems and the gender, age and region
 * filters of the next match. The filters are kept in the preferences and sent to CallPagerFragment
 * (SET_FILTER) at start and on every change.
 */
public class PreviewFragment extends BaseFragment implements FragmentLifeCycle {
    /**
     * Keys of the stored codes; each stored value is one of the codes in the matching array below.
     */
    public static final String PREF_FILTER_GENDER = "filterGender";
    public static final String PREF_FILTER_AGE = "filterAge";
    public static final String PREF_FILTER_REGION = "filterRegion";
    /** When the region filter ends (epoch ms, as a string); MainActivity.checkRegionExpireTime reads it. */
    public static final String PREF_FILTER_REGION_EXPIRE = "filterRegionExpire";
    /**
     * Spinner positions map to these codes by index (codes[position]), so each array's order must
     * match its spinner's entries.
     */
    private static final String[] GENDERS = {ArgoConstants.GENDER_ALL, ArgoConstants.GENDER_MALE, ArgoConstants.GENDER_FEMALE};
    /**
     * Position 2, for example, stores "20".
     */
    private static final String[] AGES = {ArgoConstants.AGE_ALL, "10", "20", "30", "40", "50"};
    private static final String[] REGIONS = {ArgoConstants.REGION_ALL, ArgoConstants.REGION_KOREA, ArgoConstants.REGION_GLOBAL};

    private View mView;
    /**
     * Kept so that a region stored by other code can move this spinner.
     */
    private Spinner mRegion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_preview, container, false);
        // Selections are restored before the first SET_FILTER goes out.
        bindFilter(R.id.preview_filter_gender, GENDERS, PREF_FILTER_GENDER);
        bindFilter(R.id.preview_filter_age, AGES, PREF_FILTER_AGE);
        mRegion = bindFilter(R.id.preview_filter_region, REGIONS, PREF_FILTER_REGION);
        updateToken();
        sendFilter();
        return mView;
    }

    /** Shown again (e.g. back from the purchase screen): the balance may have changed. */
    @Override
    public void onResume() {
        super.onResume();
        updateToken();
    }

    private Spinner bindFilter(int id, String[] codes, String key) {
        Spinner spinner = mView.findViewById(id);
        // A stored code that is not in the list (indexOf gives -1) shows position 0.
        spinner.setSelection(Math.max(0, Arrays.asList(codes).indexOf(filter(key, codes))));
        // Android also calls onItemSelected for the first selection; the equality check makes that
        // call, and any re-pick of the current code, write and send nothing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                if (codes[position].equals(filter(key, codes))) return;
                Utils.putSharedPrefString(key, codes[position]);
                sendFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /** The stored filter, or the first code (no filter). */
    private static String filter(String key, String[] codes) {
        String value = Utils.getSharedPrefString(key);
        // A missing key reads as null here and gives codes[0].
        return value != null ? value : codes[0];
    }

    /**
     * All three filters are sent every time, not only the one that changed; nothing is sent unless
     * the parent implements FragmentLifeCycle.
     */
    private void sendFilter() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("filterGender", filter(PREF_FILTER_GENDER, GENDERS));
        args.put("filterAge", filter(PREF_FILTER_AGE, AGES));
        args.put("filterRegion", filter(PREF_FILTER_REGION, REGIONS));
        if (getParentFragment() instanceof FragmentLifeCycle) {
            ((FragmentLifeCycle) getParentFragment()).onMessage(FragmentMessage.SET_FILTER, args);
        }
    }

    /**
     * The remaining gems are read from preferences under the key in R.string.pref_remain_token;
     * this fragment only shows the number.
     */
    private void updateToken() {
        ((TextView) mView.findViewById(R.id.preview_token_text)).setText(
                getString(R.string.LN_PREVIEW_TOKEN, Utils.getSharedPrefInt(getString(R.string.pref_remain_token))));
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> arguments) {
        // Messages that come before onCreateView are dropped; the filters and the count are read
        // fresh when the view is made.
        if (mView == null) return;
        switch (msg) {
            case PREVIEW_UPDATE_TOKEN:
                updateToken();
                break;
            case PREVIEW_UPDATE_REGION:
                // The spinner moves to the stored region and the filters are sent again; when the
                // spinner's listener fires, the stored code already matches, so there is no second
                // send.
                mRegion.setSelection(Math.max(0, Arrays.asList(REGIONS).indexOf(filter(PREF_FILTER_REGION, REGIONS))));
                sendFilter();
                break;
            // Pause and resume from the parent go to the same methods as the lifecycle calls.
            case PAUSE_PREVIEW:
                onPauseFragment();
                break;
            case RESUME_PREVIEW:
                onResumeFragment();
                break;
            default:
                break;
        }
    }

    /** The camera preview stops while a call page has the camera. */
    @Override
    public void onPauseFragment() {
        // INVISIBLE keeps the preview's space, so the filters and the count do not move.
        if (mView != null) mView.findViewById(R.id.preview_camera).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResumeFragment() {
        if (mView != null) mView.findViewById(R.id.preview_camera).setVisibility(View.VISIBLE);
    }
}
