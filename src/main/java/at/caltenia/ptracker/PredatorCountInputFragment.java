/*
 * Shows four count fields (overall, children, female and male), fills them from the fragment
 * arguments, and reports changes to the host PredatorDataActivity. When a field loses focus, its
 * parsed value replaces that count, and updateCount then sends all four values at once through
 * setCount. Edits are reported only on focus loss, not on each keystroke.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class PredatorCountInputFragment extends Fragment {

    /**
     * Current values of the four counts. Each starts from the arguments and is replaced when its
     * field loses focus.
     */
    private Integer overallCountValue;
    private Integer countChildrenValue;
    private Integer countFemaleValue;
    private Integer countMaleValue;

    public PredatorCountInputFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get data from the fragment arguments
        overallCountValue = this.getArguments().getInt("overall");
        // A key missing from the arguments reads as 0 through Bundle.getInt.
        countChildrenValue = this.getArguments().getInt("children");
        countFemaleValue = this.getArguments().getInt("female");
        countMaleValue = this.getArguments().getInt("male");

        View v = inflater.inflate(R.layout.fragment_predator_count_input,
                container, false);

        // overall count input
        final EditText overallCountInput = v
                .findViewById(R.id.predator_count_overall_count_input);

        overallCountInput.setText(overallCountValue.toString());
        // Moves the cursor to the end of the prefilled number so typing appends to it. For a value
        // of 12 the cursor sits at position 2.
        overallCountInput.setSelection(overallCountInput.getText().length());
        overallCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss counts, so the activity gets the value once editing of this
                // field is done. The other three counts are sent along with it unchanged.
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    overallCountValue = parseCount(et.getText().toString());
                    updateCount();
                }
            }
        });

        // children count input
        final EditText childrenCountInput = v
                .findViewById(R.id.predator_count_children_count_input);

        // Same pattern as the overall field, writing into countChildrenValue; the female and male
        // fields below follow it too.
        childrenCountInput.setText(countChildrenValue.toString());
        childrenCountInput.setSelection(childrenCountInput.getText().length());
        childrenCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    countChildrenValue = parseCount(et.getText().toString());
                    updateCount();
                }
            }
        });

        // female count input
        final EditText femaleCountInput = v
                .findViewById(R.id.predator_count_female_count_input);

        femaleCountInput.setText(countFemaleValue.toString());
        femaleCountInput.setSelection(femaleCountInput.getText().length());
        femaleCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    countFemaleValue = parseCount(et.getText().toString());
                    updateCount();
                }
            }
        });

        // male count input
        final EditText maleCountInput = v
                .findViewById(R.id.predator_count_male_count_input);

        maleCountInput.setText(countMaleValue.toString());
        maleCountInput.setSelection(maleCountInput.getText().length());
        maleCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText et = (EditText) v;
                    countMaleValue = parseCount(et.getText().toString());
                    updateCount();
                }
            }
        });

        return v;
    }

    /**
     * An empty field, or one that holds no int, counts as 0.
     */
    private static Integer parseCount(String text) {
        try {
            // A negative number such as -3 passes through as is. Text out of int range, such as
            // 99999999999, fails parseInt and becomes 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void updateCount() {

        // Assumes the host is a PredatorDataActivity; any other host throws ClassCastException
        // here.
        PredatorDataActivity activity = (PredatorDataActivity) getActivity();
        activity.setCount(overallCountValue, countChildrenValue, countFemaleValue, countMaleValue);
    }
}
