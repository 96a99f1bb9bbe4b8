/*
 * Edits one text value of PredatorDataActivity, chosen by the "type" argument. The field is
 * prefilled from the "text" argument, and its content is sent back through setText when it loses
 * focus.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class PredatorTextInputFragment extends Fragment {

    private Integer type;

    public PredatorTextInputFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_predator_text_input, container, false);

        this.type = this.getArguments().getInt("type");

        final EditText textInput = v.findViewById(R.id.predator_textview_text_input);
        // A missing "text" argument sets null, which leaves the field empty.
        textInput.setText(this.getArguments().getString("text"));

        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    setInputText(et.getText().toString());
                }
            }
        });

        return v;
    }


    /**
     * Sends the text as typed, including an empty string; type tells the activity which value to
     * change.
     */
    public void setInputText(String text) {

        PredatorDataActivity activity = (PredatorDataActivity) getActivity();
        activity.setText(this.type, text);
    }

}
