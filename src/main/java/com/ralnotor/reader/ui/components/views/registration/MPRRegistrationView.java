/*
 * Adds the optional medical-professional block to the registration form, and does so only when the
 * reader config sets the registration type to "MPR". In that case the constructor inflates the
 * layout and fills its spinners, layout attaches it to the form, and isValid and accumulateData
 * read the user's choices. Every public method checks the MPR flag first, because the layout is
 * never inflated otherwise. A checkbox shows or hides the extra fields, and those fields are
 * required and sent only while it is checked. The date-of-birth button stores its choice in
 * birthDate, which the other methods read later.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

class MPRRegistrationView {

    private LinearLayout layout;
    /**
     * Set once in the constructor. When false, layout stays null and every method does nothing.
     */
    private boolean mprRegistration;

    /**
     * Null until a date is picked in the dialog. After that it holds a "yyyy-MM-dd" style string.
     */
    private String birthDate;

    private static final String REGISTRATION_OPTION_NAME = "account.registration_type";

    /**
     * Index-aligned with professions. Entry 0 belongs to the "Profession" prompt, so a spinner
     * position can be used directly as an index.
     */
    private int[] professionIds = new int[] { -1, 448, 449, 450, 451, 452, 453, 455, 1271, 1272, 1277, 456, 1305, 1306 };
    private String[] professions = new String[] { "Profession", "Physician", "Physician Assistant", "Nurse Practitioner", "Nurse",
            "Pharmacist", "Student", "Public Health", "Dentist", "Dental Hygienist", "Dietitian/Nutritionist", "Other Healthcare Professional",
            "General Practitioner", "Other Consumer" };
    /**
     * Entry 0 belongs to the prompt that initData adds in front of specialties. This lets a
     * specialty spinner position index this array directly.
     */
    private int[] specialtyIds = new int[] { -1, 422, 423, 1280, 1307, 424, 1281, 1308, 1283, 425, 1284, 1285, 426, 1286, 427, 428, 1279, 429, 431, 1288, 432, 433, 434, 1289, 436, 437, 
            430, 438, 1290, 439, 1291, 440, 1309, 441, 1292, 1293, 1310, 1294, 1295, 442, 1311, 443, 1296, 444, 694, 1297, 1298, 1299, 1250, 1300, 1301, 1302, 1303, 1304, 445, 446 };

    private String[] specialties = new String[] { "Adolescent Medicine", "Allergy/Immunology", "Anesthesiology", "Bariatric Medicine", "Cardiology",
            "Certified Diabetes Educator", "Complementary/Alternative  Medicine", "Critical Care Medicine", "Dermatology", "Dietician/Nutritionist", "Emergency Medicine",
            "Endocrinology", "Endodontics", "Family Medicine/General Practice", "Gastroenterology/Proctology", "General Dentistry", "Geriatric Medicine", "Hematology/Oncology",
            "Hospitalist", "Infectious Disease", "Internal Medicine", "Long-Term Care", "Maternal/Fetal Medicine", "Nephrology", "Neurology", "Obstetrics/Gynecology", "Ophthalmology",
            "Orthodontics", "Orthopedics", "Otolaryngology", "Pain Medicine", "Pathology", "Pediatrics", "Periodontics", "Pharmacy", "Physical Medicine/Rehabilitation", "Proctology",
            "Prosthodontics", "Psychiatry", "Public Health/Preventive Medicine", "Pulmonology", "Radiology/Nuclear Medicine", "Rheumatology", "Sleep Disorders", "Sports Medicine",
            "Surgery-Cardiothoracic", "Surgery-Colorectal", "Surgery-General", "Surgery-Neuro", "Surgery-Oral", "Surgery-Orthopedic", "Surgery-Other", "Surgery-Plastic", "Urology", "Women's Health" };

    public MPRRegistrationView() {
        mprRegistration = Config.getString("reader", REGISTRATION_OPTION_NAME).equals("MPR");
        if (mprRegistration) {
            initData();
        }
    }

    public void layout(ViewGroup vg) {
        if (mprRegistration) {
            vg.addView(layout);
        }
    }

    /**
     * Adds an extra_parameters object under the existing "request" object, but only for MPR
     * registration with the checkbox ticked. isValid should pass first: if the year spinner still
     * shows its prompt, parseInt fails on the prompt text.
     */
    public void accumulateData(JSONObject registrationData) throws JSONException {
        if (mprRegistration) {
            CheckBox medProCheckbox = (CheckBox)layout.findViewById(R.id.medical_pro_checkbox);
            if (medProCheckbox.isChecked()) {
                JSONObject extraArguments = new JSONObject();

                Spinner graduationYearSpinner = (Spinner)layout.findViewById(R.id.mpr_graduation_year);
                int graduationYear = Integer.parseInt(graduationYearSpinner.getSelectedItem().toString());
                extraArguments.accumulate("graduation_year", graduationYear);

                Spinner primarySpecialtySpinner = (Spinner)layout.findViewById(R.id.mpr_primary_specialty);
                int primarySpecialtyId = specialtyIds[primarySpecialtySpinner.getSelectedItemPosition()];

                Spinner secondarySpecialtySpinner = (Spinner)layout.findViewById(R.id.mpr_secondary_specialty);
                int secondaryPosition = secondarySpecialtySpinner.getSelectedItemPosition();
                int secondarySpecialtyId = specialtyIds[secondaryPosition];

                // The secondary specialty is optional. With the primary at position p and the
                // secondary at position 0 the value is just the id for p. With the secondary at q
                // > 0 it becomes the id for p, a comma, then the id for q.
                extraArguments.accumulate("specialty_ids", primarySpecialtyId + (secondaryPosition > 0 ? ("," + secondarySpecialtyId) : ""));

                Spinner professionSpinner = (Spinner)layout.findViewById(R.id.mpr_profession);
                extraArguments.accumulate("profession_id", professionIds[professionSpinner.getSelectedItemPosition()]);

                extraArguments.accumulate("date_of_birth", birthDate);

                registrationData.getJSONObject("request").accumulate("extra_parameters", extraArguments);
            }
        }
    }

    public boolean isMPRRegistration() {
        return mprRegistration;
    }

    /**
     * Returns true when MPR registration is off or the checkbox is unticked. Otherwise it requires
     * a real choice, not the prompt at position 0, for graduation year, primary specialty and
     * profession, and it requires a picked birth date. The secondary specialty is never checked.
     */
    public boolean isValid() {
        boolean ret = true;
        if (mprRegistration) {
            CheckBox medicalProCheckBox = (CheckBox)layout.findViewById(R.id.medical_pro_checkbox);
            if (medicalProCheckBox.isChecked()) {
                Spinner graduationYearSpinner = (Spinner)layout.findViewById(R.id.mpr_graduation_year);
                ret = !(graduationYearSpinner.getSelectedItemPosition() == 0);
                if(ret) {
                    Spinner primarySpecialtySpinner = (Spinner)layout.findViewById(R.id.mpr_primary_specialty);
                    ret = !(primarySpecialtySpinner.getSelectedItemPosition() == 0);
                    if (ret) {
                        Spinner professionSpinner = (Spinner)layout.findViewById(R.id.mpr_profession);
                        ret = professionSpinner.getSelectedItemPosition() != 0;
                        ret = ret && (birthDate != null);
                    }
                }
            }
        }
        return ret;
    }
    
    private void initData() {
        Reader context = Manager.getInstance().getContext();
        // Inflated with no parent. The form attaches it later in layout().
        layout = (LinearLayout) context.getLayoutInflater().inflate(R.layout.mpr_registration, null);

        CheckBox medicalProfessionalCheckBox = (CheckBox) layout.findViewById(R.id.medical_pro_checkbox);
        medicalProfessionalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE takes the extra fields out of the layout entirely, and requestLayout makes
                // the form measure again to match the new size.
                LinearLayout ll = (LinearLayout) layout.findViewById(R.id.mpr_reg_containter);
                if (isChecked) {
                    ll.setVisibility(View.VISIBLE);
                } else {
                    ll.setVisibility(View.GONE);
                }
                layout.requestLayout();
            }
        });

        Spinner graduationYear = (Spinner) layout.findViewById(R.id.mpr_graduation_year);
        GregorianCalendar cal = new GregorianCalendar();
        // Years run downward from twenty years past the current year to 1900.
        int year = cal.get(GregorianCalendar.YEAR) + 20;
        // One slot for the prompt plus one per year, counting both ends. If year were 1903 the
        // array would hold 5 entries: the prompt, 1903, 1902, 1901 and 1900.
        String[] data = new String[year - 1900 + 2];
        data[0] = "Year of Graduation";
        int i = year;
        int j = 1;
        while (i >= 1900) {
            data[j] = Integer.toString(i);
            --i;
            ++j;
        }
        ArrayAdapter<String> graduationYearAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data);
        graduationYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graduationYear.setAdapter(graduationYearAdapter);
        
        ArrayAdapter<String> primarySpecialtyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        // The prompt takes position 0, which shifts every specialty to the same position as its id
        // in specialtyIds.
        primarySpecialtyAdapter.add("Primary Specialty");
        for (i = 0; i < specialties.length; ++i) {
            primarySpecialtyAdapter.add(specialties[i]);
        }
        primarySpecialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner primarySpecialty = (Spinner) layout.findViewById(R.id.mpr_primary_specialty);
        primarySpecialty.setAdapter(primarySpecialtyAdapter);

        ArrayAdapter<String> secondarySpecialtyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        secondarySpecialtyAdapter.add("Secondary Specialty");
        for (i = 0; i < specialties.length; ++i) {
            secondarySpecialtyAdapter.add(specialties[i]);
        }
        secondarySpecialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner secondarySpecialty = (Spinner) layout.findViewById(R.id.mpr_secondary_specialty);
        secondarySpecialty.setAdapter(secondarySpecialtyAdapter);

        // professions already starts with its prompt, so positions map directly to professionIds.
        ArrayAdapter<String> professionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, professions);
        professionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner profession = (Spinner) layout.findViewById(R.id.mpr_profession);
        profession.setAdapter(professionAdapter);

        // Final so that the date listener can write the chosen date onto the button label.
        final Button button = (Button) layout.findViewById(R.id.mpr_date_of_birth);
        button.setOnClickListener(new View.OnClickListener() {
            private DatePickerDialog dialog;

            @Override
            public void onClick(View v) {
                // The dialog is created on the first click, starting at today's date. Later clicks
                // show that same dialog again.
                if (dialog == null) {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months start at 0, so 1 is added: month index 0 is
                            // written as 01. The year is padded to a width of 4.
                            String dateString = String.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                            birthDate = dateString;
                            button.setText(dateString);
                        }
                    },
                    year, month, day);
                }

                dialog.show();
            }
        });
    }

}
