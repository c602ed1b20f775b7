/*
 * Builds the registration form: it gathers phone, password, names and agreement to the terms, lets
 * the user pick or take a profile photo, and passes the resulting User with the optional photo to
 * AuthActivity.register. The photo path starts in selectPhoto, which hands this fragment to
 * ImageHelper for the choice. It returns in onActivityResult, which stores the bitmap in
 * updatedImage and shows it as a round avatar. The submit button reads updatedImage: with no photo
 * it offers to open the picker or to register anyway, and validateForm gates every actual submit.
 */
package com.quanorex.Auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.API.APIHelper;
import com.quanorex.AuthActivity;
import com.quanorex.BaseFragment;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment to handle registration of a new user.
 */

public class RegisterFragment extends BaseFragment {

    // View fields
    private View buttonPhoto;
    private ImageView imageAvatar;
    private EditText fieldPassword;
    private EditText fieldFirstName;
    private EditText fieldLastName;
    private EditText fieldPhoneNumber;
    private TextView buttonTermsOfUse;
    private CheckBox checkBoxAgree;

    /**
     * Holds this fragment so selectPhoto can pass it to ImageHelper.alertChoice; set in
     * onCreateView.
     */
    private Fragment fragment;
    private AuthActivity authActivity;
    /**
     * Stays null until a photo result arrives. The submit handler treats null as no photo chosen,
     * and register receives null when the user continues without one.
     */
    private Bitmap updatedImage = null;

    /* View functions */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        authActivity  = (AuthActivity) getActivity();
        fragment = this;
        // Bind the views
        buttonPhoto = view.findViewById(R.id.button_photo);
        imageAvatar = view.findViewById(R.id.image_avatar);
        fieldPassword = view.findViewById(R.id.field_password);
        fieldFirstName = view.findViewById(R.id.field_first_name);
        fieldLastName = view.findViewById(R.id.field_last_name);
        fieldPhoneNumber = view.findViewById(R.id.field_phone_number);
        buttonTermsOfUse = view.findViewById(R.id.button_terms_of_use);
        checkBoxAgree = view.findViewById(R.id.check_box_agree);

        // Setup tap outside of keyboard
        View containerView = view.findViewById(R.id.container);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authActivity.hideKeyboard();
            }
        });

        View content = view.findViewById(R.id.content_container);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authActivity.hideKeyboard();
            }
        });

        // Setup submit button
        Button buttonSubmit = view.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photo, the alert's first button opens the photo chooser and its second
                // registers without a photo. With a photo set, registration goes straight to
                // submit.
                if (updatedImage == null) {
                    String title = getString(R.string.alert_invalid_photo_title);
                    String message = getString(R.string.alert_invalid_photo_message);
                    String okTitle = getString(R.string.button_gallery);
                    String cancelTitle = getString(R.string.alert_button_continue);
                    Runnable ok = new Runnable() {
                        @Override
                        public void run() {
                            selectPhoto();
                        }
                    };
                    Runnable cancel = new Runnable() {
                        @Override
                        public void run() {
                            submit();
                        }
                    };

                    authActivity.alert(title, message, okTitle, ok, cancelTitle, cancel);
                } else {
                    submit();
                }
            }
        });

        // Setup view profile picture button
        buttonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto();
            }
        });

        // Setup view terms of service button
        buttonTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authActivity.openURL(APIHelper.TERMS_URL);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // See if the result is from one of the create photo or select photo buttons
        if (resultCode == Activity.RESULT_OK && (requestCode == ImageHelper.IMAGE_CODE || requestCode == ImageHelper.CAMERA_CODE)) {
            Uri imageURI;
            // Gallery picks carry the image URI in the result intent. For camera results the
            // intent is not read, and the URI kept in ImageHelper.photoURI is used instead.
            if (requestCode == ImageHelper.IMAGE_CODE) {
                // See if from image picker
                imageURI = data.getData();
            } else {
                // Else from camera
                imageURI = ImageHelper.photoURI;
            }

            // Update the avatar image
            updatedImage = ImageHelper.getBitmap(authActivity, imageURI);
            // Picasso loads the file ImageHelper.getImageFile returns for the new bitmap, shows a
            // person icon while loading, and crops the image to a circle before placing it in the
            // avatar view.
            Picasso.get().load(ImageHelper.getImageFile(authActivity, updatedImage)).
                    placeholder(R.drawable.ic_person_white_24dp).
                    transform(new ImageHelper.CircleTransform()).
                    into(imageAvatar);
        }
    }

    /**
     * Shows ImageHelper's photo-source choice titled with the profile picture strings.
     * onActivityResult handles results for ImageHelper's gallery and camera request codes.
     */
    public void selectPhoto() {
        // Runtime permissions exist from API 23 (M). Below that no check runs; above it, a missing
        // storage permission ends the call without showing the chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!authActivity.checkStoragePermission()) return;
        }

        String alertTitle = getString(R.string.alert_profile_picture_title);
        String alertMessage = getString(R.string.alert_profile_picture_message);
        ImageHelper.alertChoice(fragment, alertTitle, alertMessage);
    }

    /* Validation functions */

    public boolean validateForm() {
        // Five rules are checked in order: phone, password, first name, last name and terms
        // agreement. With the phone empty and the box unchecked, the alert lists two bullets,
        // phone first and terms second. Only emptiness is tested, so a single space passes.
        String phone = fieldPhoneNumber.getText().toString();
        String password = fieldPassword.getText().toString();
        String firstName = fieldFirstName.getText().toString();
        String lastName = fieldLastName.getText().toString();

        ArrayList<String> invalidMessages = new ArrayList<>();

        // Phone is required
        if (phone.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_phone_required));
        }

        // Password is required
        if (password.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_password_required));
        }

        // First name is required
        if (firstName.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_first_name_required));
        }

        // Last name is required
        if (lastName.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_last_name_required));
        }

        // Agreeing to term of use is required
        if (!checkBoxAgree.isChecked()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_agree_to_terms_required));
        }

        if (invalidMessages.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.alert_invalid_input_message));
            for (int i = 0; i < invalidMessages.size(); i++) {
                sb.append("\n\t \u2022 ").append(invalidMessages.get(i));
            }
            String message = sb.toString();
            authActivity.alert(getString(R.string.alert_invalid_input_title), message, getString(R.string.alert_button_ok),
                    null, "", null);
            return false;
        }

        return true;
    }

    /**
     * Reads the fields again after validation instead of reusing validateForm's values. The phone
     * is stored as typed, and this form collects no email.
     */
    public void submit() {
        if (!validateForm()) return;

        authActivity.hideKeyboard();
        User newUser = new User();
        newUser.setPassword(fieldPassword.getText().toString());
        newUser.setFirstName(fieldFirstName.getText().toString());
        newUser.setLastName(fieldLastName.getText().toString());
        newUser.setPhone(fieldPhoneNumber.getText().toString());

        // updatedImage is passed as it stands, so it is null when the user chose to continue
        // without a photo.
        authActivity.register(newUser, updatedImage);
    }

}
