/*
 * Gives typed access to the views of one folder-pair list item. inflate builds the item layout and
 * hands the view to bind. bind finds each required child by id and fails if any is absent, so a
 * built instance always holds non-null references to all eight children. getRoot returns the top
 * view, cast to ConstraintLayout.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.cylenex.megasync.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ItemFolderPairBinding {
   private final ConstraintLayout rootView;
   public final Guideline guideline;
   public final ImageView imageView;
   public final FloatingActionButton fab;
   public final TextView titleText;
   public final TextView subtitleText;
   public final TextView statusText;
   public final TextView detailText;
   public final TextView itemDiscountMessage;

   private ItemFolderPairBinding(ConstraintLayout rootView, Guideline guideline, ImageView imageView, FloatingActionButton fab, TextView titleText, TextView subtitleText, TextView statusText, TextView detailText, TextView itemDiscountMessage) {
      this.rootView = rootView;
      this.guideline = guideline;
      this.imageView = imageView;
      this.fab = fab;
      this.titleText = titleText;
      this.subtitleText = subtitleText;
      this.statusText = statusText;
      this.detailText = detailText;
      this.itemDiscountMessage = itemDiscountMessage;
   }

   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   public static ItemFolderPairBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The layout is inflated with attachToParent false and added by hand afterwards. This means
      // parent must be non-null when attachToParent is true.
      View view = inflater.inflate(R.layout.item_folder_pair, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public static ItemFolderPairBinding bind(View view) {
      // id is reassigned before each lookup, so when a lookup returns null it still holds that
      // view's id for the exception message.
      int id = R.id.guideline;
      // Lookups run in a fixed order and stop at the first missing view, so only that one is
      // reported.
      Guideline guideline = (Guideline)ViewLookup.findChildViewById(view, id);
      if (guideline != null) {
         id = R.id.image;
         ImageView imageView = (ImageView)ViewLookup.findChildViewById(view, id);
         if (imageView != null) {
            id = R.id.fab;
            FloatingActionButton fab = (FloatingActionButton)ViewLookup.findChildViewById(view, id);
            if (fab != null) {
               id = R.id.titleText;
               TextView titleText = (TextView)ViewLookup.findChildViewById(view, id);
               if (titleText != null) {
                  id = R.id.subtitleText;
                  TextView subtitleText = (TextView)ViewLookup.findChildViewById(view, id);
                  if (subtitleText != null) {
                     id = R.id.statusText;
                     TextView statusText = (TextView)ViewLookup.findChildViewById(view, id);
                     if (statusText != null) {
                        id = R.id.detailText;
                        TextView detailText = (TextView)ViewLookup.findChildViewById(view, id);
                        if (detailText != null) {
                           id = R.id.itemDiscountMessage;
                           TextView itemDiscountMessage = (TextView)ViewLookup.findChildViewById(view, id);
                           if (itemDiscountMessage != null) {
                              // The view passed in is cast as the root, so it must be a
                              // ConstraintLayout or the cast throws.
                              return new ItemFolderPairBinding((ConstraintLayout)view, guideline, imageView, fab, titleText, subtitleText, statusText, detailText, itemDiscountMessage);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // getResourceName turns the integer id into its resource name, so the message names the
      // missing view.
      throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
   }
}
