/*
 * Shows one user's profile, loaded from the local database by the id passed in the intent. On the
 * signed-in user's own profile the screen can edit, save or reset the profile and delete the
 * account; on any other profile it can delete or block that user. Three objects carry the state:
 * user is the stored baseline, userChanges is the working copy that every text edit is written
 * into, and updatedImage holds a newly picked photo. checkForChanges compares these to decide
 * whether save and reset are shown. resetUser reloads everything and redraws through updateForm,
 * and every network call reports its outcome through an alert.
 */
package com.quanorex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.squareup.picasso.Picasso;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is its own TextWatcher and is attached to each edit field, so any keystroke copies
 * the whole form into userChanges and refreshes the buttons.
 */
public class ProfileActivity extends BaseActivity implements TextWatcher {

    /**
     * Kept so that ImageHelper.alertChoice can be handed this activity from inside selectPhoto.
     */
    private Activity context;

    /**
     * user stays as loaded from the database and is the baseline for change checks, while
     * userChanges is a separate copy made in resetUser that edits are written into. authUser is
     * reloaded on every reset.
     */
    private User user, userChanges, authUser;
    /**
     * -1 means the intent carried no user id; onCreate stops early in that case.
     */
    private int userId;

    /**
     * isEditing is flipped by the edit button and then applied in toggleFields. hasNoChanges is
     * only valid right after checkForChanges runs.
     */
    private boolean isAuthUser = false, isEditing = false, hasNoChanges = true;
    /**
     * null means no new photo is pending. It is set in onActivityResult and cleared by resetUser.
     */
    private Bitmap updatedImage = null;

    private View buttonPhoto;
    private ImageView imageAvatar;
    private EditText fieldFirstName, fieldLastName, fieldEmail, fieldPhoneNumber;
    /**
     * Each value has a read-only label and an input shown in its place while editing. Company,
     * title, industry, date of birth and notes are typed as TextView here.
     */
    private TextView labelName, labelEmail, labelPhoneNumber, labelPhoto, fieldCompany, fieldTitle, fieldIndustry, fieldDateOfBirth, fieldNotes,
            labelCompany, labelTitle, labelIndustry, labelDateOfBirth, labelNotes;
    private FloatingActionButton fabEdit, fabReset, fabSave, fabDelete;

    //region Lifecycle
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        context = this;

        // getIntExtra returns the default -1 when the extra is absent.
        userId = getIntent().getIntExtra(getString(R.string.intent_user_id), -1);

        // With no user to show, only the alert is set up; its button closes the screen.
        if (userId == -1) {
            alert(getString(R.string.alert_invalid_user_title), getString(R.string.alert_invalid_user_message),
                    getString(R.string.alert_button_ok), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, null, null);
            return;
        }

        authUser = databaseHelper.getAuthUser();

        // Comparing ids decides the mode of the whole screen: own profile (edit, save, reset,
        // delete account) or another user (delete or block only).
        isAuthUser = authUser.getId() == userId;

        // These two fields are not declared in this class, so they come from BaseActivity.
        container = findViewById(R.id.container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        fabEdit = findViewById(R.id.fab_edit);
        fabReset = findViewById(R.id.fab_reset);
        fabSave = findViewById(R.id.fab_save);
        fabDelete = findViewById(R.id.fab_delete);

        buttonPhoto = findViewById(R.id.button_photo);
        imageAvatar = findViewById(R.id.image_avatar);
        labelPhoto = findViewById(R.id.label_photo);
        labelName = findViewById(R.id.label_name);
        fieldFirstName = findViewById(R.id.field_first_name);
        fieldLastName = findViewById(R.id.field_last_name);
        labelEmail = findViewById(R.id.label_email);
        labelPhoneNumber = findViewById(R.id.label_phone_number);
        fieldEmail = findViewById(R.id.field_email);
        fieldPhoneNumber = findViewById(R.id.field_phone_number);
        labelCompany = findViewById(R.id.label_company);
        labelTitle = findViewById(R.id.label_title);
        labelIndustry = findViewById(R.id.label_industry);
        fieldCompany = findViewById(R.id.field_company);
        fieldTitle = findViewById(R.id.field_title);
        fieldIndustry = findViewById(R.id.field_industry);
        labelDateOfBirth = findViewById(R.id.label_date_of_birth);
        labelNotes = findViewById(R.id.label_notes);
        fieldDateOfBirth = findViewById(R.id.field_date_of_birth);
        fieldNotes = findViewById(R.id.field_notes);

        // The photo button starts disabled, and toggleFields enables it only in edit mode. The
        // listener is attached only on the user's own profile, and it checks isEditing again
        // before opening the picker.
        buttonPhoto.setEnabled(false);
        if (isAuthUser) {
            buttonPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEditing)
                        selectPhoto();
                }
            });
        }

        // The outer container and the content layout both get the same listener, so a tap on
        // either background hides the keyboard.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        findViewById(R.id.layout_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Reads the phone from userChanges, not user. updateLabels disables this label when the
        // number is empty, and a disabled view does not fire its click listener, so makeCall only
        // runs with a non-empty number.
        labelPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumberToCall = userChanges.getPhone();
                makeCall();
            }
        });

        // As with the phone label, updateLabels disables this label when the email is empty, so no
        // empty address is sent.
        labelEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(userChanges.getName(), userChanges.getEmail());
            }
        });

        fieldDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        // Toggling edit mode alone keeps userChanges and any picked photo. Only resetUser throws
        // edits away.
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditing = !isEditing;
                updateForm();
            }
        });

        // Reloads from the database, which drops every edit and any pending photo, then redraws
        // the form.
        fabReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUser();
            }
        });

        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button is hidden for other users, and this guard also blocks submission
                // there.
                if (!isAuthUser)
                    return;

                // With no new photo, the user is asked to pick one from the gallery. The second
                // button submits the profile without a photo change.
                if (updatedImage == null) {
                    alert(getString(R.string.alert_invalid_photo_title), getString(R.string.alert_invalid_photo_message),
                            getString(R.string.button_gallery), new Runnable() {
                                @Override
                                public void run() {
                                    selectPhoto();
                                }
                            }, getString(R.string.alert_button_continue), new Runnable() {
                                @Override
                                public void run() {
                                    submitUpdate();
                                }
                            });

                } else {
                    submitUpdate();
                }
            }
        });

        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting one's own account needs only a confirmation. For another user the alert
                // offers delete, block or cancel.
                if (isAuthUser) {
                    alert(getString(R.string.alert_delete_account_title), getString(R.string.alert_delete_account_message),
                            getString(R.string.button_delete), new Runnable() {
                                @Override
                                public void run() {
                                    submitDelete();
                                }
                            }, getString(R.string.alert_button_cancel), null);
                } else {
                    alert(getString(R.string.alert_delete_user_title, userChanges.getName()),
                            getString(R.string.alert_delete_user_message), false,
                            getString(R.string.button_delete), new Runnable() {
                                @Override
                                public void run() {
                                    submitDelete();
                                }
                            }, getString(R.string.button_block), new Runnable() {
                                @Override
                                public void run() {
                                    submitBlock();
                                }
                            }, getString(R.string.alert_button_cancel), null);
                }
            }
        });

        // Must run after every view lookup above, because updateForm writes into all of those
        // views. It also draws the first state of the screen.
        resetUser();

        // Only other users' profiles listen for the contacts-updated broadcast. Each broadcast
        // reloads the shown user through resetUser.
        if (!isAuthUser) {
            LocalBroadcastManager.getInstance(this).registerReceiver(contactsUpdateReceiver,
                    new IntentFilter(getString(R.string.intent_contacts_updated)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsUpdateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only successful gallery or camera results. A gallery pick supplies its Uri in
        // data, while a camera shot is read from ImageHelper.photoURI.
        if (resultCode == RESULT_OK && (requestCode == ImageHelper.IMAGE_CODE || requestCode == ImageHelper.CAMERA_CODE)) {
            updatedImage = ImageHelper.getBitmap(this, requestCode == ImageHelper.IMAGE_CODE ? data.getData() : ImageHelper.photoURI);

            // The bitmap is written to a file through ImageHelper and loaded with Picasso into the
            // avatar, cropped to a circle.
            Picasso.get()
                    .load(ImageHelper.getImageFile(this, updatedImage))
                    .placeholder(R.drawable.ic_person_white_24dp)
                    .transform(new ImageHelper.CircleTransform())
                    .into(imageAvatar);

            // A non-null updatedImage makes checkForChanges report a change, so this call shows
            // save and reset even when no text was edited.
            updateButtons();
        }
    }
    //endregion

    //region Helper Methods
    public void selectPhoto() {
        // Runtime storage permission is checked only from API 23 (M) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the storage permission check fails, no chooser is shown and the user has to tap
            // the photo again.
            if (!checkStoragePermission()) {
                return;
            }
        }

        // The chosen image comes back through onActivityResult, which accepts the IMAGE_CODE and
        // CAMERA_CODE request codes.
        ImageHelper.alertChoice(context, getString(R.string.alert_profile_picture_title), getString(R.string.alert_profile_picture_message));
    }

    private void checkForChanges() {
        // Compares each text field of the baseline with the working copy using equals, so the
        // baseline getters are expected to return non-null strings. For example, changing the
        // title from "Dev" to "Lead" makes the title comparison false, and hasNoChanges then stays
        // false.
        hasNoChanges = user.getFirstName().equals(userChanges.getFirstName());
        hasNoChanges = hasNoChanges && user.getLastName().equals(userChanges.getLastName());
        hasNoChanges = hasNoChanges && user.getEmail().equals(userChanges.getEmail());
        hasNoChanges = hasNoChanges && user.getPhone().equals(userChanges.getPhone());
        hasNoChanges = hasNoChanges && user.getCompany().equals(userChanges.getCompany());
        hasNoChanges = hasNoChanges && user.getTitle().equals(userChanges.getTitle());
        hasNoChanges = hasNoChanges && user.getIndustry().equals(userChanges.getIndustry());
        hasNoChanges = hasNoChanges && user.getDateOfBirth().equals(userChanges.getDateOfBirth());
        hasNoChanges = hasNoChanges && user.getNotes().equals(userChanges.getNotes());
        // The photo URL is not compared. A photo change is detected only through a pending
        // updatedImage.
        hasNoChanges = hasNoChanges && updatedImage == null;
    }
    //endregion

    //region Form Validation
    private boolean validateForm() {
        // Only phone, first name and last name are required. Email and the other fields may be
        // left empty.
        String firstName = fieldFirstName.getText().toString(),
                lastName = fieldLastName.getText().toString(),
                phoneNumber = fieldPhoneNumber.getText().toString();

        // Messages are collected first so that every missing field is reported in a single alert.
        ArrayList<String> messages = new ArrayList<>();

        if (phoneNumber.isEmpty()) {
            messages.add(getString(R.string.alert_invalid_input_phone_required));
        }
        if (firstName.isEmpty()) {
            messages.add(getString(R.string.alert_invalid_input_first_name_required));
        }
        if (lastName.isEmpty()) {
            messages.add(getString(R.string.alert_invalid_input_last_name_required));
        }

        // For example, with phone and last name empty the alert shows the intro text, then two
        // bulleted lines in check order: the phone message, then the last-name message.
        if (messages.size() > 0) {
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.alert_invalid_input_message));
            int i;
            for (i = 0; i < messages.size(); i++) {
                message.append("\n\t \u2022 ");
                message.append(messages.get(i));
            }

            alert(getString(R.string.alert_invalid_input_title), message.toString(),
                    getString(R.string.alert_button_ok), null, "", null);

            return false;
        }

        return true;
    }
    //endregion

    //region Form Submit
    private void submitUpdate() {
        // Validation failure shows its own alert and sends no request.
        if (!validateForm()) {
            return;
        }

        hideKeyboard();
        // Each callback except the unauthorized one hides the indicator again before showing its
        // alert.
        showLoadingIndicator();

        // Sends the whole working copy. updatedImage is null when the user chose to continue
        // without a photo.
        apiHelper.updateProfile(userChanges, updatedImage, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                // On success, the reset reloads from the database and clears updatedImage, so save
                // and reset hide again if the stored record now matches. Edit mode is left as it
                // was.
                resetUser();

                hideLoadingIndicator();

                alert(title, message, getString(R.string.alert_button_ok), null, null, null);
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();

                // Retry runs the whole submit again, validation included. Cancel leaves the
                // unsaved edits in place.
                alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                    @Override
                    public void run() {
                        submitUpdate();
                    }
                }, getString(R.string.alert_button_cancel), new Runnable() {
                    @Override
                    public void run() {
                        // no action
                    }
                });
            }

            @Override
            public void onUnauthorizedResponse() {
                handleUnauthorizedResponse();
            }
        });
    }

    /**
     * Branches on isAuthUser: one's own account is deleted through authUser, and another user
     * through userChanges.
     */
    private void submitDelete() {
        showLoadingIndicator();

        if (isAuthUser) {
            apiHelper.deleteAccount(authUser, new NetworkRequestCallback() {
                @Override
                public void onResponse(final String title, String message) {
                    hideLoadingIndicator();

                    // Logging out only happens after the user confirms the success alert.
                    alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                        @Override
                        public void run() {
                            attemptLogOut();
                        }
                    }, null, null);
                }

                @Override
                public void onErrorResponse(String title, String message) {
                    hideLoadingIndicator();

                    alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                        @Override
                        public void run() {
                            submitDelete();
                        }
                    }, getString(R.string.alert_button_cancel), null);
                }

                @Override
                public void onUnauthorizedResponse() {
                    handleUnauthorizedResponse();
                }
            });
        } else {
            apiHelper.deleteContact(userChanges, new NetworkRequestCallback() {
                @Override
                public void onResponse(String title, String message) {
                    hideLoadingIndicator();

                    // Clears this user's notification before the alert. Pressing OK then closes
                    // the screen, since the profile no longer applies.
                    notificationHelper.deleteUserNotification(userId);

                    alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, null, null);
                }

                @Override
                public void onErrorResponse(String title, String message) {
                    hideLoadingIndicator();

                    alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                        @Override
                        public void run() {
                            submitDelete();
                        }
                    }, getString(R.string.alert_button_cancel), null);
                }

                @Override
                public void onUnauthorizedResponse() {
                    handleUnauthorizedResponse();
                }
            });
        }
    }

    private void submitBlock() {
        // Blocking is offered only for other users, and this guard also stops it on one's own
        // profile.
        if (isAuthUser)
            return;

        showLoadingIndicator();

        apiHelper.blockContact(userChanges, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                hideLoadingIndicator();

                // As with deletion, the user's notification is cleared and OK closes the screen.
                notificationHelper.deleteUserNotification(userId);

                alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, null, null);
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();

                alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                    @Override
                    public void run() {
                        submitBlock();
                    }
                }, getString(R.string.alert_button_cancel), null);
            }

            @Override
            public void onUnauthorizedResponse() {
                handleUnauthorizedResponse();
            }
        });
    }
    //endregion

    //region Update View
    private void updateUser() {
        // This method should only be called when changes are made by the user
        String firstName = fieldFirstName.getText().toString(),
                lastName = fieldLastName.getText().toString(),
                email = fieldEmail.getText().toString(),
                phone = fieldPhoneNumber.getText().toString(),
                company = fieldCompany.getText().toString(),
                title = fieldTitle.getText().toString(),
                industry = fieldIndustry.getText().toString(),
                dob = fieldDateOfBirth.getText().toString(),
                notes = fieldNotes.getText().toString();

        // Every field is copied, whether or not it changed, so userChanges mirrors the whole form
        // after each call. The photo is not touched here.
        userChanges.setFirstName(firstName);
        userChanges.setLastName(lastName);
        userChanges.setEmail(email);
        userChanges.setPhone(phone);
        userChanges.setCompany(company);
        userChanges.setTitle(title);
        userChanges.setIndustry(industry);
        userChanges.setDateOfBirth(dob);
        userChanges.setNotes(notes);
    }

    private void resetUser() {
        authUser = databaseHelper.getAuthUser();
        // Both the signed-in user and the shown user are read again, so changes saved elsewhere
        // show up here.
        user = databaseHelper.getUserById(userId);
        // A fresh copy keeps later edits away from user, which must stay unchanged as the baseline
        // for checkForChanges.
        userChanges = new User(user);
        updatedImage = null;

        updateForm();
    }

    /**
     * Labels and fields are filled from userChanges first. The buttons then compare it with the
     * baseline, and visibility is applied last.
     */
    private void updateForm() {
        updateLabels();
        updateFields();
        updateButtons();
        toggleFields(isEditing);
    }

    private void updateLabels() {
        // Every value comes from userChanges, so the read-only labels show unsaved edits after
        // leaving edit mode.
        String photoUrl = userChanges.getPhotoUrl(),
                email = userChanges.getEmail(),
                phone = userChanges.getPhone(),
                company = userChanges.getCompany(),
                title = userChanges.getTitle(),
                industry = userChanges.getIndustry(),
                dob = userChanges.getDateOfBirth(),
                notes = userChanges.getNotes();

        // The stored photo URL is used only when it is non-empty and no new image is pending. In
        // all other cases the default person icon is loaded.
        if (!userChanges.getPhotoUrl().isEmpty() && updatedImage == null) {
            Picasso.get().
                    load(photoUrl).
                    placeholder(R.drawable.ic_person_white_24dp).
                    transform(new ImageHelper.CircleTransform()).
                    into(imageAvatar);
        } else {
            Picasso.get().
                    load(R.drawable.ic_person_white_24dp).
                    transform(new ImageHelper.CircleTransform()).
                    into(imageAvatar);
        }

        labelName.setText(userChanges.getName());

        // An empty email shows "N/A" in the normal text colour with the label disabled. A present
        // email is enabled and drawn in the accent colour.
        if (email.isEmpty()) {
            labelEmail.setEnabled(false);
            labelEmail.setText("N/A");
            labelEmail.setTextColor(getResources().getColor(R.color.colorText));
        } else {
            labelEmail.setEnabled(true);
            labelEmail.setText(email);
            labelEmail.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        if (phone.isEmpty()) {
            labelPhoneNumber.setEnabled(false);
            labelPhoneNumber.setText("N/A");
            labelPhoneNumber.setTextColor(getResources().getColor(R.color.colorText));
        } else {
            labelPhoneNumber.setEnabled(true);
            labelPhoneNumber.setText(phone);
            labelPhoneNumber.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        // Empty optional values are shown as N/A in the read-only view.
        labelCompany.setText(company.isEmpty() ? " N/A" : company);
        labelTitle.setText(title.isEmpty() ? "N/A" : title);
        labelIndustry.setText(industry.isEmpty() ? "N/A" : industry);
        labelDateOfBirth.setText(dob.isEmpty() ? "N/A" : dob);
        labelNotes.setText(notes.isEmpty() ? "N/A" : notes);
    }

    private void updateFields() {
        // The watcher must be removed while the fields are filled. Otherwise setting the first
        // name would call updateUser, which would copy the other fields' old text into userChanges
        // before they were set. Removing first also stops the watcher from being added twice,
        // since this runs on every redraw.
        fieldFirstName.removeTextChangedListener(this);
        fieldLastName.removeTextChangedListener(this);
        fieldEmail.removeTextChangedListener(this);
        fieldPhoneNumber.removeTextChangedListener(this);
        fieldCompany.removeTextChangedListener(this);
        fieldTitle.removeTextChangedListener(this);
        fieldIndustry.removeTextChangedListener(this);
        fieldDateOfBirth.removeTextChangedListener(this);
        fieldNotes.removeTextChangedListener(this);

        fieldFirstName.setText(userChanges.getFirstName());
        fieldLastName.setText(userChanges.getLastName());
        fieldEmail.setText(userChanges.getEmail());
        fieldPhoneNumber.setText(userChanges.getPhone());
        fieldCompany.setText(userChanges.getCompany());
        fieldTitle.setText(userChanges.getTitle());
        fieldIndustry.setText(userChanges.getIndustry());
        fieldDateOfBirth.setText(userChanges.getDateOfBirth());
        fieldNotes.setText(userChanges.getNotes());

        // Reattached only after all nine fields hold the values of userChanges.
        fieldFirstName.addTextChangedListener(this);
        fieldLastName.addTextChangedListener(this);
        fieldEmail.addTextChangedListener(this);
        fieldPhoneNumber.addTextChangedListener(this);
        fieldCompany.addTextChangedListener(this);
        fieldTitle.addTextChangedListener(this);
        fieldIndustry.addTextChangedListener(this);
        fieldDateOfBirth.addTextChangedListener(this);
        fieldNotes.addTextChangedListener(this);
    }

    private void updateButtons() {
        // Other users' profiles never show edit, save or reset. Delete stays visible for both
        // modes.
        if (!isAuthUser) {
            fabEdit.setVisibility(View.GONE);
            fabSave.setVisibility(View.GONE);
            fabReset.setVisibility(View.GONE);

        } else {
            // Save and reset appear together, and only when checkForChanges finds a difference in
            // the text or a pending photo.
            checkForChanges();

            if (hasNoChanges) {
                fabSave.hide();
                fabReset.hide();
            } else {
                fabSave.show();
                fabReset.show();
            }
        }
    }

    /**
     * Also stores editing in isEditing, so this is where edit mode really changes. Each label and
     * its field are always in opposite visibility.
     */
    private void toggleFields(boolean editing) {
        // A close icon is shown while editing and the edit icon otherwise.
        fabEdit.setImageResource(editing ? R.drawable.ic_close_white_24dp : R.drawable.ic_create_white_24dp);

        isEditing = editing;
        // This is the only place the photo button is enabled, and only while editing.
        buttonPhoto.setEnabled(isEditing);
        labelPhoto.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelName.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldFirstName.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        fieldLastName.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelEmail.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldEmail.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelPhoneNumber.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldPhoneNumber.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelCompany.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldCompany.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelTitle.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldTitle.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelIndustry.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldIndustry.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelDateOfBirth.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldDateOfBirth.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        labelNotes.setVisibility(!isEditing ? View.VISIBLE : View.GONE);
        fieldNotes.setVisibility(isEditing ? View.VISIBLE : View.GONE);

        // Leaving edit mode also dismisses any open keyboard.
        if (!this.isEditing) {
            hideKeyboard();
        }
    }

    //endregion

    //region Date picker
    private void showDatePicker() {
        // Preselects the month 13 years ago. The selectable years run from 100 to 13 years back,
        // so in year Y the range is Y-100 to Y-13.
        final Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR) - 13;
        int month = now.get(Calendar.MONTH);

        MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(this,
                new MonthPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int selectedMonth, int selectedYear) {
                        // The month arrives zero-based and is stored as "M/YYYY" without a leading
                        // zero. For example, month index 2 in year Y gives "3/Y".
                        String dob = (selectedMonth + 1) + "/" + selectedYear;
                        fieldDateOfBirth.setText(dob);
                        // Copies the new value into userChanges and refreshes save and reset.
                        updateUser();
                        updateButtons();
                    }
                }, year, month);

        builder.setYearRange(now.get(Calendar.YEAR) - 100, now.get(Calendar.YEAR) - 13)
                .setTitle(getString(R.string.field_date_of_birth)).build().show();
    }
    //endregion

    //region Contacts Update Listener
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        // Any contacts-updated broadcast reloads the shown user from the database and redraws the
        // screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            resetUser();
        }
    };
    //endregion

    //region TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // does nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // does nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Editable is not used, so it does not matter which field changed: the whole form is
        // copied and the buttons are rechecked.
        updateUser();
        updateButtons();
    }
    //endregion
}
