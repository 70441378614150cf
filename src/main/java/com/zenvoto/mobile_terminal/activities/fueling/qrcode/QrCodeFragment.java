/*
 * Inflates the shared fragment_screen TextView and fills the screen_qr_code format string with the
 * match code from its arguments.
 */
package com.zenvoto.mobile_terminal.activities.fueling.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.liquind.smartfuelling.R;

/** Shows the match code of a reserved indoor station. */
public class QrCodeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_screen, container, false);
        // requireArguments throws if the fragment was created without arguments.
        view.setText(getString(R.string.screen_qr_code, requireArguments().getString("transaction_match_code")));
        return view;
    }
}
