/*
 * Turns a view inflated from one of this app's layouts into its typed ViewDataBinding. A static
 * SparseIntArray maps each LayoutIds constant to a private index from 1 to 20. getDataBinder
 * switches on that index, checks that the root view's tag names the matching layout, and builds
 * the binding with the given component. A layout id with no entry in the table gives null, while a
 * known id with a missing or mismatched tag throws. collectDependencies returns the base adapters
 * mapper as the one other mapper attached to this one.
 */
package com.cylenex.autosync;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import app.ui.AccountEditActivityBinding;
import app.ui.AccountInfoItemBinding;
import app.ui.AccountListFooterBinding;
import app.ui.AccountListItemBinding;
import app.ui.ConnectAccountItemBinding;
import app.ui.DataBinderMapper;
import app.ui.DataBindingComponent;
import app.ui.DirChooserAccountItemBinding;
import app.ui.DirChooserItemBinding;
import app.ui.DirChooserStorageItemBinding;
import app.ui.FolderPairEditActivityBinding;
import app.ui.FolderPairsFooterBinding;
import app.ui.FolderPairsFragmentBindingImpl;
import app.ui.FolderPairsHeaderBinding;
import app.ui.FolderPairsItemBinding;
import app.ui.LayoutIds;
import app.ui.MegaLoginActivityBinding;
import app.ui.NativeAdCardViewBinding;
import app.ui.SdCardAccessActivityBinding;
import app.ui.SetupAccountConnectedFragmentBinding;
import app.ui.SetupConnectAccountFragmentBinding;
import app.ui.SetupFolderPairFragmentBinding;
import app.ui.TransferViewBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The private indexes start at 1 because SparseIntArray.get returns 0 for a key it does not
   * hold, and getDataBinder reads 0 as "not one of this mapper's layouts".
   */
  private static final int LAYOUT_ACCOUNTEDITACTIVITY = 1;

  private static final int LAYOUT_ACCOUNTINFOITEM = 2;

  private static final int LAYOUT_ACCOUNTLISTFOOTER = 3;

  private static final int LAYOUT_ACCOUNTLISTITEM = 4;

  private static final int LAYOUT_CONNECTACCOUNTITEM = 5;

  private static final int LAYOUT_DIRCHOOSERACCOUNTITEM = 6;

  private static final int LAYOUT_DIRCHOOSERITEM = 7;

  private static final int LAYOUT_DIRCHOOSERSTORAGEITEM = 8;

  private static final int LAYOUT_FOLDERPAIREDITACTIVITY = 9;

  private static final int LAYOUT_FOLDERPAIRSFOOTER = 10;

  private static final int LAYOUT_FOLDERPAIRSFRAGMENT = 11;

  private static final int LAYOUT_FOLDERPAIRSHEADER = 12;

  private static final int LAYOUT_FOLDERPAIRSITEM = 13;

  private static final int LAYOUT_MEGALOGINACTIVITY = 14;

  private static final int LAYOUT_NATIVEADCARDVIEW = 15;

  private static final int LAYOUT_SDCARDACCESSACTIVITY = 16;

  private static final int LAYOUT_SETUPACCOUNTCONNECTEDFRAGMENT = 17;

  private static final int LAYOUT_SETUPCONNECTACCOUNTFRAGMENT = 18;

  private static final int LAYOUT_SETUPFOLDERPAIRFRAGMENT = 19;

  /**
   * The highest index is 20, the same as the number of entries and the capacity given to the
   * lookup table below.
   */
  private static final int LAYOUT_TRANSFERVIEW = 20;

  /**
   * Sized for exactly the 20 put calls in the static block, so filling it needs no growth; it is
   * written only during class initialization and read afterwards.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(20);

  static {
    // Each LayoutIds key must be distinct: a repeated key would overwrite the earlier put, and
    // that layout would then reach the wrong switch case.
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.ACCOUNT_EDIT_ACTIVITY, LAYOUT_ACCOUNTEDITACTIVITY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.ACCOUNT_INFO_ITEM, LAYOUT_ACCOUNTINFOITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.ACCOUNT_LIST_FOOTER, LAYOUT_ACCOUNTLISTFOOTER);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.ACCOUNT_LIST_ITEM, LAYOUT_ACCOUNTLISTITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.CONNECT_ACCOUNT_ITEM, LAYOUT_CONNECTACCOUNTITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.DIR_CHOOSER_ACCOUNT_ITEM, LAYOUT_DIRCHOOSERACCOUNTITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.DIR_CHOOSER_ITEM, LAYOUT_DIRCHOOSERITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.DIR_CHOOSER_STORAGE_ITEM, LAYOUT_DIRCHOOSERSTORAGEITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.FOLDER_PAIR_EDIT_ACTIVITY, LAYOUT_FOLDERPAIREDITACTIVITY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.FOLDER_PAIRS_FOOTER, LAYOUT_FOLDERPAIRSFOOTER);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.FOLDER_PAIRS_FRAGMENT, LAYOUT_FOLDERPAIRSFRAGMENT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.FOLDER_PAIRS_HEADER, LAYOUT_FOLDERPAIRSHEADER);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.FOLDER_PAIRS_ITEM, LAYOUT_FOLDERPAIRSITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.MEGA_LOGIN_ACTIVITY, LAYOUT_MEGALOGINACTIVITY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.NATIVE_AD_CARD_VIEW, LAYOUT_NATIVEADCARDVIEW);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.SD_CARD_ACCESS_ACTIVITY, LAYOUT_SDCARDACCESSACTIVITY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.SETUP_ACCOUNT_CONNECTED_FRAGMENT, LAYOUT_SETUPACCOUNTCONNECTEDFRAGMENT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.SETUP_CONNECT_ACCOUNT_FRAGMENT, LAYOUT_SETUPCONNECTACCOUNTFRAGMENT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.SETUP_FOLDER_PAIR_FRAGMENT, LAYOUT_SETUPFOLDERPAIRFRAGMENT);
      // After this put all 20 private indexes are present, and each one has its own case in
      // getDataBinder.
      INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.TRANSFER_VIEW, LAYOUT_TRANSFERVIEW);
    }

  /**
   * Builds a new one-element list on each call, holding a fresh base adapters mapper from the data
   * binding library; it is returned alongside this mapper's own layouts.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Resolves a single root view: translate the layout id, require a tag, then construct the
   * binding whose expected tag matches. For example, LayoutIds.TRANSFER_VIEW looks up to 20, the
   * view tag must equal "layout/transfer_view_0", and a TransferViewBinding is returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id that is not in the table comes back as 0 here, which skips all tag checks.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only positive indexes belong to this mapper; everything else falls through to the null
    // return at the end.
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout is known to be one of ours, so views from other
      // layouts may be untagged without error.
      final Object tag = view.getTag();
      // A known layout whose root view has no tag is a hard failure, raised as a plain
      // RuntimeException rather than as an argument error.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a new binding or throws, so control reaches the final return
      // only when the index matched no case.
      switch(localizedLayoutId) {
        case  LAYOUT_ACCOUNTEDITACTIVITY: {
          // The comparison runs on the string literal, so a tag of any other type or value fails
          // the check rather than throwing a ClassCastException.
          if ("layout/account_edit_activity_0".equals(tag)) {
            return new AccountEditActivityBinding(component, view);
          }
          // The message includes the tag that was received, so a view inflated from a different
          // layout can be identified from the exception text.
          throw new IllegalArgumentException("The tag for account_edit_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_ACCOUNTINFOITEM: {
          if ("layout/account_info_item_0".equals(tag)) {
            return new AccountInfoItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for account_info_item is invalid. Received: " + tag);
        }
        case  LAYOUT_ACCOUNTLISTFOOTER: {
          if ("layout/account_list_footer_0".equals(tag)) {
            return new AccountListFooterBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for account_list_footer is invalid. Received: " + tag);
        }
        case  LAYOUT_ACCOUNTLISTITEM: {
          if ("layout/account_list_item_0".equals(tag)) {
            return new AccountListItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for account_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CONNECTACCOUNTITEM: {
          if ("layout/connect_account_item_0".equals(tag)) {
            return new ConnectAccountItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for connect_account_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIRCHOOSERACCOUNTITEM: {
          if ("layout/dir_chooser_account_item_0".equals(tag)) {
            return new DirChooserAccountItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dir_chooser_account_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIRCHOOSERITEM: {
          if ("layout/dir_chooser_item_0".equals(tag)) {
            return new DirChooserItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dir_chooser_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIRCHOOSERSTORAGEITEM: {
          if ("layout/dir_chooser_storage_item_0".equals(tag)) {
            return new DirChooserStorageItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dir_chooser_storage_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FOLDERPAIREDITACTIVITY: {
          if ("layout/folder_pair_edit_activity_0".equals(tag)) {
            return new FolderPairEditActivityBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for folder_pair_edit_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_FOLDERPAIRSFOOTER: {
          if ("layout/folder_pairs_footer_0".equals(tag)) {
            return new FolderPairsFooterBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for folder_pairs_footer is invalid. Received: " + tag);
        }
        // Unlike its neighbours, this case returns a class from the Impl family, and callers
        // receive it as a ViewDataBinding like the others.
        case  LAYOUT_FOLDERPAIRSFRAGMENT: {
          // This layout is bound by FolderPairsFragmentBindingImpl.
          if ("layout/folder_pairs_fragment_0".equals(tag)) {
            return new FolderPairsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for folder_pairs_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FOLDERPAIRSHEADER: {
          if ("layout/folder_pairs_header_0".equals(tag)) {
            return new FolderPairsHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for folder_pairs_header is invalid. Received: " + tag);
        }
        case  LAYOUT_FOLDERPAIRSITEM: {
          if ("layout/folder_pairs_item_0".equals(tag)) {
            return new FolderPairsItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for folder_pairs_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MEGALOGINACTIVITY: {
          if ("layout/mega_login_activity_0".equals(tag)) {
            return new MegaLoginActivityBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for mega_login_activity is invalid. Received: " + tag);
        }
        // The tag must still carry the "_0" suffix, exactly as in every other case.
        case  LAYOUT_NATIVEADCARDVIEW: {
          if ("layout/native_ad_card_view_0".equals(tag)) {
            return new NativeAdCardViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for native_ad_card_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SDCARDACCESSACTIVITY: {
          if ("layout/sd_card_access_activity_0".equals(tag)) {
            return new SdCardAccessActivityBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for sd_card_access_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_SETUPACCOUNTCONNECTEDFRAGMENT: {
          if ("layout/setup_account_connected_fragment_0".equals(tag)) {
            return new SetupAccountConnectedFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for setup_account_connected_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SETUPCONNECTACCOUNTFRAGMENT: {
          if ("layout/setup_connect_account_fragment_0".equals(tag)) {
            return new SetupConnectAccountFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for setup_connect_account_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SETUPFOLDERPAIRFRAGMENT: {
          if ("layout/setup_folder_pair_fragment_0".equals(tag)) {
            return new SetupFolderPairFragmentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for setup_folder_pair_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_TRANSFERVIEW: {
          if ("layout/transfer_view_0".equals(tag)) {
            return new TransferViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for transfer_view is invalid. Received: " + tag);
        }
      }
    }
    // Reached for any layout id that has no entry in the lookup table.
    return null;
  }

  /**
   * Array overload, for layouts whose root is more than one view; only the first view's tag is
   * ever inspected.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same translation as the single-view overload, so unknown layout ids skip the tag
    // check here too.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // For a known layout, a missing tag on the first view throws the same RuntimeException as
      // the single-view path.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Whether or not the layout is known, and once the tag check passes, this overload returns
    // null.
    return null;
  }
}
