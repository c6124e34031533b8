package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.edit.combination.ui.CombinationPresenter;

/**
 * Hands the combination list's presenter to the generator screen through the pane's Parcelable
 * path. The presenter is a live object and travels in memory only; a parcel carries nothing.
 */
public class CombinationPresenterParcelableObject implements Parcelable {

    private CombinationPresenter combinationPresenter;

    public CombinationPresenterParcelableObject(CombinationPresenter combinationPresenter) {
        this.combinationPresenter = combinationPresenter;
    }

    public CombinationPresenter getCombinationPresenter() {
        return combinationPresenter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<CombinationPresenterParcelableObject> CREATOR = new Creator<CombinationPresenterParcelableObject>() {
        @Override
        public CombinationPresenterParcelableObject createFromParcel(Parcel source) {
            return new CombinationPresenterParcelableObject(null);
        }

        @Override
        public CombinationPresenterParcelableObject[] newArray(int size) {
            return new CombinationPresenterParcelableObject[size];
        }
    };
}
