/*
 * Renders CertificateInfo rows, each with subject, issuer and validity period filled into
 * formatted string resources. The row whose id equals the selected certificate gets a tinted check
 * icon. The selection starts as the config's certificate info and is replaced through
 * setSelectedCert, after which the caller must call notifyDataSetChanged to redraw. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package bradarel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.CertificateInfo;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;

import java.util.ArrayList;

public class InstalledCertsAdapter  extends ArrayAdapter<CertificateInfo> {

    private ArrayList<CertificateInfo> certs;
    private CertificateInfo selectedCert;
    /**
     * Static, so all instances share it and the color passed to the most recently constructed
     * adapter tints the check icon in every adapter.
     */
    private static int checkedColor;

    public InstalledCertsAdapter(Context context, ArrayList<CertificateInfo> certs, Activity activity, int color) {
        super(context, R.layout.installed_cert_item, certs);
        this.certs = certs;
        selectedCert = BoxApplication.getConfig(activity).getCertificateInfo();
        checkedColor = color;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        // Inflates and looks up children only for a new row. A recycled row reuses the holder in
        // its tag, so the tag must be set here.
        if (convertView == null) {
            // Casts the context to Activity, so the adapter must be built with an Activity
            // context.
            rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.installed_cert_item, parent, false);
            holder = new ViewHolder();
            holder.subjectView = (TextView) rowView.findViewById(R.id.textViewCertSubject);
            holder.issuerView = (TextView) rowView.findViewById(R.id.textViewCertIssuer);
            holder.periodView = (TextView) rowView.findViewById(R.id.textViewCertPeriod);
            holder.checkedIcon = (ImageView) rowView.findViewById(R.id.imageViewChecked);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }
        holder.certId = getItem(position).getId();
        holder.subjectView.setText(String.format(getContext().getString(R.string.subject), certs.get(position).getSubject()));
        holder.issuerView.setText(String.format(getContext().getString(R.string.issuer), certs.get(position).getIssuer()));
        holder.periodView.setText(String.format(getContext().getString(R.string.valid_period), certs.get(position).getValidPeriod()));
        // Matches on the id value, not the object. With no selection, every check icon is hidden.
        if (selectedCert != null && selectedCert.getId() == holder.certId) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
            holder.checkedIcon.setColorFilter(checkedColor);
        } else {
            holder.checkedIcon.setVisibility(View.GONE);
        }
        return rowView;
    }

    static class ViewHolder {
        int certId;
        TextView subjectView;
        TextView issuerView;
        TextView periodView;
        ImageView checkedIcon;
    }

    @Override
    public CertificateInfo getItem(int position) {
        return certs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public int getCount() {
        return certs.size();
    }

    public void setSelectedCert(CertificateInfo cert) {
        selectedCert = cert;
    }
}
