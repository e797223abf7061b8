/*
 * Wires a ConfigurationFragment to its inflated layout. The constructor looks up each view by id
 * in the source view and stores it in the fragment's fields. It also attaches click listeners that
 * call the fragment's click methods and reads two colours from resources. unbind reverses this by
 * clearing those fields and detaching the four listeners. unbind can succeed only once per
 * binding, and it must follow the constructor, because it dereferences the four view fields the
 * constructor fills.
 */
package com.valnomex.esigna.mobile.box.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.components.customswitch.CustomColorSwitchCompat;

import app.ui.DebouncedClickListener;
import app.ui.ViewUtils;

public class ConfigurationFragment_ViewBinding implements Unbinder {

    /**
     * Held so unbind can clear the fragment's fields; unbind sets it to null, which marks this
     * binding as released.
     */
    private ConfigurationFragment target;

    /**
     * The four views that received click listeners, kept only so unbind can detach them;
     * relativeCertificate and relativeType get no field on the fragment.
     */
    private View toggleContainerView, relativeFingerprintView, relativeCertificateView, relativeTypeView;

    public ConfigurationFragment_ViewBinding(final ConfigurationFragment target, View source) {
        this.target = target;

        View view;
        // The description string passed with each lookup names the fragment field and method bound
        // to that id.
        view = ViewUtils.findRequiredView(source, R.id.toggleContainer, "field 'toggleContainer' and method 'clickToggle'");
        target.toggleContainer = view;
        toggleContainerView = view;
        // The listener calls clickToggle on the fragment captured by the constructor, not through
        // this.target, so it keeps reaching the fragment until unbind removes it.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void handleClick(View v) {
                target.clickToggle();
            }
        });
        target.toggleSeparator = ViewUtils.findRequiredView(source, R.id.toggleSeparator, "field 'toggleSeparator'");
        target.pinSeparator = ViewUtils.findRequiredView(source, R.id.pinSeparator, "field 'pinSeparator'");
        target.relativePin = ViewUtils.findRequiredView(source, R.id.relativePin, "field 'relativePin'");
        // The layout id relativeFp binds to the field relativeFingerprint, and textViewCertSubject
        // binds to txtCertificateName; renaming either the id or the field means updating both
        // sides here.
        view = ViewUtils.findRequiredView(source, R.id.relativeFp, "field 'relativeFingerprint' and method 'clickFingerprint'");
        target.relativeFingerprint = view;
        relativeFingerprintView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void handleClick(View v) {
                target.clickFingerprint();
            }
        });
        target.fpSeparator = ViewUtils.findRequiredView(source, R.id.fpSeparator, "field 'fpSeparator'");
        target.textViewPin = ViewUtils.findRequiredViewAsType(source, R.id.textViewPin, "field 'textViewPin'", TextView.class);
        target.pinDescription = ViewUtils.findRequiredViewAsType(source, R.id.pinDescription, "field 'pinDescription'", TextView.class);
        target.txtCertificateName = ViewUtils.findRequiredViewAsType(source, R.id.textViewCertSubject, "field 'txtCertificateName'", TextView.class);
        target.typeDescription = ViewUtils.findRequiredViewAsType(source, R.id.typeDescription, "field 'typeDescription'", TextView.class);
        target.txtRequestPinExplanation = ViewUtils.findRequiredViewAsType(source, R.id.textViewRequestPinExplanation, "field 'txtRequestPinExplanation'", TextView.class);
        target.switchRequestPin = ViewUtils.findRequiredViewAsType(source, R.id.switchRequestPin, "field 'switchRequestPin'", CustomColorSwitchCompat.class);
        target.textViewVersionDetail = ViewUtils.findRequiredViewAsType(source, R.id.textViewVersionDetail, "field 'textViewVersionDetail'", TextView.class);
        // For relativeCertificate and relativeType only a click listener is bound; the fragment
        // receives no reference to these views.
        view = ViewUtils.findRequiredView(source, R.id.relativeCertificate, "method 'clickCertificate'");
        relativeCertificateView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void handleClick(View v) {
                target.clickCertificate();
            }
        });
        view = ViewUtils.findRequiredView(source, R.id.relativeType, "method 'clickType'");
        relativeTypeView = view;
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void handleClick(View v) {
                target.clickType();
            }
        });
        // The four arrow images, in this order, make up the fragment's arrows array, which is
        // passed through ViewUtils.filterNull before assignment.
        target.arrows = ViewUtils.filterNull(new ImageView[]{ViewUtils.findRequiredViewAsType(source, R.id.imageView3, "field 'arrows'", ImageView.class), ViewUtils.findRequiredViewAsType(source, R.id.imageView4, "field 'arrows'", ImageView.class), ViewUtils.findRequiredViewAsType(source, R.id.imageView5, "field 'arrows'", ImageView.class), ViewUtils.findRequiredViewAsType(source, R.id.imageViewFp, "field 'arrows'", ImageView.class)});

        // Colours are resolved through the source view's context, so ContextCompat.getColor reads
        // them with that context's resources and theme.
        Context context = source.getContext();
        target.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        target.primaryColorDk = ContextCompat.getColor(context, R.color.colorPrimaryDark);
    }

    @Override
    public void unbind() {
        ConfigurationFragment target = this.target;
        // Copying target to a local and clearing this.target first makes a second unbind fail with
        // this exception instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toggleContainer = null;
        target.toggleSeparator = null;
        target.pinSeparator = null;
        target.relativePin = null;
        target.relativeFingerprint = null;
        target.fpSeparator = null;
        target.textViewPin = null;
        target.pinDescription = null;
        target.txtCertificateName = null;
        target.typeDescription = null;
        target.txtRequestPinExplanation = null;
        target.switchRequestPin = null;
        target.textViewVersionDetail = null;
        target.arrows = null;

        // Listeners are detached before the view references are dropped, so the views stop holding
        // anonymous listeners that capture the fragment.
        toggleContainerView.setOnClickListener(null);
        toggleContainerView = null;
        relativeFingerprintView.setOnClickListener(null);
        relativeFingerprintView = null;
        relativeCertificateView.setOnClickListener(null);
        relativeCertificateView = null;
        relativeTypeView.setOnClickListener(null);
        relativeTypeView = null;
    }
}
