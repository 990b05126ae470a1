/*
 * Binds the views of the activity_main layout to typed, final fields so callers reach its buttons,
 * text inputs, status texts and log without repeated id lookups. Either inflate overload inflates
 * the layout and passes the root to bind. bind looks up every required child by id and builds an
 * instance only when all of them are found; otherwise it throws an exception naming the missing
 * id. The layout's root must be a ScrollView, because bind casts it to one.
 */
package com.dorlevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.dorlevik.R;

/**
 * Holds one reference per required view plus the root; all fields are final, so an instance never
 * changes after bind creates it.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnConnectNetwork;

  @NonNull
  public final MaterialButton btnConnectPrinter;

  @NonNull
  public final MaterialButton btnDisconnectNetwork;

  @NonNull
  public final MaterialButton btnDisconnectPrinter;

  @NonNull
  public final MaterialButton btnScanDevices;

  @NonNull
  public final MaterialButton btnStartServer;

  @NonNull
  public final MaterialButton btnStopServer;

  @NonNull
  public final TextInputEditText etMacAddress;

  @NonNull
  public final TextInputEditText etNetworkIp;

  @NonNull
  public final TextInputEditText etNetworkPort;

  /**
   * A nested ScrollView found by id inside the root, separate from rootView even though both have
   * the same type.
   */
  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvPrinterStatus;

  @NonNull
  public final TextView tvServerStatus;

  /**
   * Private, so instances come only from bind, which passes a non-null reference for every
   * parameter.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnConnectNetwork, @NonNull MaterialButton btnConnectPrinter,
      @NonNull MaterialButton btnDisconnectNetwork, @NonNull MaterialButton btnDisconnectPrinter,
      @NonNull MaterialButton btnScanDevices, @NonNull MaterialButton btnStartServer,
      @NonNull MaterialButton btnStopServer, @NonNull TextInputEditText etMacAddress,
      @NonNull TextInputEditText etNetworkIp, @NonNull TextInputEditText etNetworkPort,
      @NonNull ScrollView scrollLog, @NonNull TextView tvLog, @NonNull TextView tvNetworkStatus,
      @NonNull TextView tvPrinterStatus, @NonNull TextView tvServerStatus) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnConnectNetwork = btnConnectNetwork;
    this.btnConnectPrinter = btnConnectPrinter;
    this.btnDisconnectNetwork = btnDisconnectNetwork;
    this.btnDisconnectPrinter = btnDisconnectPrinter;
    this.btnScanDevices = btnScanDevices;
    this.btnStartServer = btnStartServer;
    this.btnStopServer = btnStopServer;
    this.etMacAddress = etMacAddress;
    this.etNetworkIp = etNetworkIp;
    this.etNetworkPort = etNetworkPort;
    this.scrollLog = scrollLog;
    this.tvLog = tvLog;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvPrinterStatus = tvPrinterStatus;
    this.tvServerStatus = tvServerStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root gets no layout params from a parent; the
    // caller must place getRoot() itself, for example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and attaches by hand below, so the returned View
    // is the layout's own root; with true, LayoutInflater would return the parent, and bind would
    // then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true with a null parent fails here with a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Labeled block: a break skips the return and lands after the block with id still holding the
    // id that was not found.
    missingId: {
      // Lookups run in a fixed alphabetical order, so only the first absent view is reported; if
      // both etNetworkIp and tvLog were missing, the message would name etNetworkIp alone.
      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnConnectNetwork;
      MaterialButton btnConnectNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectNetwork == null) {
        break missingId;
      }

      id = R.id.btnConnectPrinter;
      MaterialButton btnConnectPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectPrinter == null) {
        break missingId;
      }

      id = R.id.btnDisconnectNetwork;
      MaterialButton btnDisconnectNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnectNetwork == null) {
        break missingId;
      }

      id = R.id.btnDisconnectPrinter;
      MaterialButton btnDisconnectPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnectPrinter == null) {
        break missingId;
      }

      id = R.id.btnScanDevices;
      MaterialButton btnScanDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnScanDevices == null) {
        break missingId;
      }

      id = R.id.btnStartServer;
      MaterialButton btnStartServer = ViewBindings.findChildViewById(rootView, id);
      if (btnStartServer == null) {
        break missingId;
      }

      id = R.id.btnStopServer;
      MaterialButton btnStopServer = ViewBindings.findChildViewById(rootView, id);
      if (btnStopServer == null) {
        break missingId;
      }

      id = R.id.etMacAddress;
      TextInputEditText etMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (etMacAddress == null) {
        break missingId;
      }

      id = R.id.etNetworkIp;
      TextInputEditText etNetworkIp = ViewBindings.findChildViewById(rootView, id);
      if (etNetworkIp == null) {
        break missingId;
      }

      id = R.id.etNetworkPort;
      TextInputEditText etNetworkPort = ViewBindings.findChildViewById(rootView, id);
      if (etNetworkPort == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvNetworkStatus;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
        break missingId;
      }

      id = R.id.tvPrinterStatus;
      TextView tvPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterStatus == null) {
        break missingId;
      }

      id = R.id.tvServerStatus;
      TextView tvServerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerStatus == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast throws ClassCastException if the
      // root view is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnClearLog, btnConnectNetwork,
          btnConnectPrinter, btnDisconnectNetwork, btnDisconnectPrinter, btnScanDevices,
          btnStartServer, btnStopServer, etMacAddress, etNetworkIp, etNetworkPort, scrollLog, tvLog,
          tvNetworkStatus, tvPrinterStatus, tvServerStatus);
    }
    // Converts the numeric id into its full resource name so the message is readable, in the
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, so every public field of a returned instance
    // is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
