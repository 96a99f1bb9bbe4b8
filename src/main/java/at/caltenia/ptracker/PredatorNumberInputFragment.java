/*
 * Shows one number field for the value kind given by the "type" argument, prefilled from the
 * "number" argument, and passes the value to PredatorDataActivity.setInteger when the field loses
 * focus.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class PredatorNumberInputFragment extends Fragment {

    private Integer type;

    public PredatorNumberInputFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_predator_number_input, container, false);

        // Selects which value of the activity this fragment edits; it is passed back unchanged
        // with every setInteger call.
        this.type = this.getArguments().getInt("type");

        //number input
        final EditText numberInput = v.findViewById(R.id.fragment_predator_number_input_field);

        String nrText = this.getArguments().getString("number");
        // A missing "number" argument leaves the field empty.
        if (nrText != null) {
            numberInput.setText(nrText);
        }

        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    setInputNumber(et.getText().toString());
                }
            }
        });

        return v;
    }

    /**
     * For example, "42" sends 42, while "" sends -1, and "4x" or "99999999999" also send -1
     * because parseInt rejects them.
     */
    public void setInputNumber(String nr) {

        // An empty or null input, or one that is no int, is sent as -1.
        Integer finalNr = -1;

        if (nr != null && nr.length() > 0) {
            try {
                finalNr = Integer.parseInt(nr);
            } catch (NumberFormatException e) {
                finalNr = -1;
            }
        }

        PredatorDataActivity activity = (PredatorDataActivity) getActivity();
        activity.setInteger(this.type, finalNr);
    }
}
