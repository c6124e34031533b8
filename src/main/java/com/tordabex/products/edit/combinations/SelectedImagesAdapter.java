package com.tordabex.products.edit.combinations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.products.edit.model.ImageModel;

import java.util.List;

/**
 * Horizontal list of the product's images. Selection state is kept in the presenter's combination,
 * not here, so a toggle only needs the affected row rebound.
 */
public class SelectedImagesAdapter extends RecyclerView.Adapter<SelectedImagesAdapter.ImageViewHolder> {

    private List<ImageModel> images;
    /**
     * Source of selection state, asked on every bind and told about every click.
     */
    private CombinationEditPresenter presenter;

    /**
     * Initializes the data set with a list of image models
     *
     * @param images list of image models to display in the RecyclerView
     */
    SelectedImagesAdapter(List<ImageModel> images, CombinationEditPresenter presenter) {
        this.images = images;
        this.presenter = presenter;
    }

    /**
     * The number of items available in the RecyclerView
     *
     * @return number of image models
     */
    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * A ViewHolder that stores the View for every image model
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView image;
        private ImageView selectedIcon;
        private View imageItem;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageItem = itemView.findViewById(R.id.imageItem);
            image = itemView.findViewById(R.id.image);
            selectedIcon = itemView.findViewById(R.id.selected_icon);
            imageItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageItem) {
                int position = getAdapterPosition();
                // NO_POSITION comes up while the holder is being removed or the data changed
                // before layout. Ignoring the click keeps an invalid index away from the
                // presenter.
                if (position != RecyclerView.NO_POSITION) {
                    presenter.toggleImage(position);
                }
            }
        }

    }

    /**
     * Called when the RecyclerView needs a new ViewHolder of the given type to represent an image model.
     *
     * @param parent   the ViewGroup that the views belong to
     * @param viewType unused
     * @return new ImageViewHolder that holds the View for each image model
     */
    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.image_selected_list_item, parent, false);
        return new ImageViewHolder(view);
    }

    /**
     * Updates the views for every image model
     *
     * @param holder   the ImageViewHolder which should be updated to represent the contents of the
     *                 image model at the given position in the RecyclerView
     * @param position the position of the image model within the list
     */
    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        ImageModel imageModel = images.get(position);
        Ion.with(holder.itemView.getContext())
                .load(imageModel.getImageUrl())
                .intoImageView(holder.image);

        // Selection is read again on every bind and both branches set visibility, so a recycled
        // holder never keeps a stale check icon.
        if (presenter.isImageSelected(imageModel)) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }


}
