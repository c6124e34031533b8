package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.edit.combination.ui.CombinationPresenter;
import com.tordabex.products.edit.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the combination edit screen is opened with: the combination, its position in the list, the
 * product's images to pick from, and the list's presenter that takes the edited combination back.
 * The presenter is a live object and travels in memory only; a parcel carries the data.
 */
public class CombinationItemParcelableObject implements Parcelable {

    private Combination combination;
    private int position;
    private List<ImageModel> images;
    private CombinationPresenter combinationPresenter;

    public CombinationItemParcelableObject(Combination combination, int position, List<ImageModel> images,
                                           CombinationPresenter combinationPresenter) {
        this.combination = combination;
        this.position = position;
        this.images = images;
        this.combinationPresenter = combinationPresenter;
    }

    public Combination getCombination() {
        return combination;
    }

    public int getPosition() {
        return position;
    }

    public List<ImageModel> getImages() {
        return images;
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
        dest.writeParcelable(combination, flags);
        dest.writeInt(position);
        dest.writeTypedList(images);
    }

    protected CombinationItemParcelableObject(Parcel in) {
        combination = in.readParcelable(Combination.class.getClassLoader());
        position = in.readInt();
        images = in.createTypedArrayList(ImageModel.CREATOR);
        if (images == null) {
            images = new ArrayList<>();
        }
    }

    public static final Creator<CombinationItemParcelableObject> CREATOR = new Creator<CombinationItemParcelableObject>() {
        @Override
        public CombinationItemParcelableObject createFromParcel(Parcel source) {
            return new CombinationItemParcelableObject(source);
        }

        @Override
        public CombinationItemParcelableObject[] newArray(int size) {
            return new CombinationItemParcelableObject[size];
        }
    };
}
