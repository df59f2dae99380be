/*
 * Asks the user for gender and birth year, hiding whichever part the caller says is already known,
 * and reports the choice through InputGenderDialogListener when confirm is pressed. The layout is
 * set in the constructor and the listeners are wired in onCreate. Confirm becomes enabled once a
 * gender is picked, or once a year is picked when the gender group is hidden, and nothing disables
 * it again.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class InputGenderDialog extends BaseDialog{

    private InputGenderDialogListener mListener;
    /**
     * True hides the gender radio group; existBirth does the same for the birth-year row.
     */
    private boolean existGender;
    private boolean existBirth;

    public InputGenderDialog(Context context, boolean isGenderExist, boolean isBirthExist) {
        super(context);
        setContentView(R.layout.dialog_input_gender);
        setCancelable(false);
        existGender = isGenderExist;
        existBirth = isBirthExist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        TextView birthTextView = findViewById(R.id.join_birth);
        RadioGroup radioGroup = findViewById(R.id.join_gender_view);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                findViewById(R.id.gender_confirm).setEnabled(true);
            }
        });

        if(existGender) {
            radioGroup.setVisibility(View.GONE);
        }

        if(existBirth) {
            findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
        }

        birthTextView.setOnClickListener((v)->{
            BirthYearSelectDialog dialog = new BirthYearSelectDialog(getContext());
            dialog.setListener((birthYear) ->{
                birthTextView.setText(birthYear);
                // With the gender group hidden, the year alone enables confirm; otherwise confirm
                // still waits for a radio choice.
                if(existGender) {
                    findViewById(R.id.gender_confirm).setEnabled(true);
                }
            });
            dialog.show();
        });

        findViewById(R.id.gender_cancel).setOnClickListener((v) ->{
            dismiss();
        });

        findViewById(R.id.gender_confirm).setOnClickListener((v) ->{
            // Empty year text becomes null, and gender stays null when no radio button is checked,
            // as happens when the group is hidden.
            String birth = birthTextView.getText().toString().isEmpty() ? null : birthTextView.getText().toString();
            String gender = null;
            if(radioGroup.getCheckedRadioButtonId() == R.id.radio_gender_male) {
                gender = "male";
            }else if(radioGroup.getCheckedRadioButtonId() == R.id.radio_gender_female) {
                gender = "female";
            }

            // setListener must have been called before confirm is pressed, since mListener is used
            // here without a null check.
            mListener.onConfirm(gender, birth);
            dismiss();
        });
    }

    public interface InputGenderDialogListener {
        void onConfirm(String gender, String birth);
    }

    public void setListener(InputGenderDialogListener listener) {
        mListener = listener;
    }
}
