/*
 * Lists the onboarding pages in display order, each constant pairing a string resource for the
 * page title with a layout resource for its body. The constructor stores both ids, and the getters
 * return them unchanged.
 */
package com.dorsavel.carspotclient.mycarspot;

/**
 * The onboarding pages shown by Presentation, in order: each page's title and layout.
 */
public enum ModelPresentationObject {

    PARKING(R.string.presentation_parking_title, R.layout.presentation_parking),
    OFFICE(R.string.presentation_office_title, R.layout.presentation_office),
    CANTEEN(R.string.presentation_canteen_title, R.layout.presentation_canteen);

    private final int mTitleResId;
    private final int mLayoutResId;

    ModelPresentationObject(int titleResId, int layoutResId) {
        mTitleResId = titleResId;
        mLayoutResId = layoutResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }
}
