/*
 * Base fragment that holds theme colors, loaded on request by setLayoutColors, and an empty
 * back-button hook that subclasses override.
 */
package de.melsatro.bookofshadows.fragments;

import androidx.fragment.app.Fragment;

import de.melsatro.bookofshadows.helper.Layout;

public class ExtendedFragment extends Fragment{

    protected int colorPrimary;
    protected int colorAccent;
    protected int colorBackground;
    protected int colorWhite;
    protected int colorBlack;

    /**
     * Needs an attached activity and context, so call it only after the fragment is attached.
     */
    protected void setLayoutColors(){
        colorPrimary = Layout.getColor(getActivity(), "COLOR_PRIMARY");
        colorAccent = Layout.getColor(getActivity(), "COLOR_ACCENT");
        colorBackground = Layout.getColor(getActivity(), "COLOR_BACKGROUND");
        colorWhite = getContext().getResources().getColor(android.R.color.white);
        colorBlack = getContext().getResources().getColor(android.R.color.black);
    };

    /**
     * Does nothing by default.
     */
    public void backButtonPress() {};
}
