/*
 * A settings row that shows a label plus either a data value, a hint when the value is null or
 * empty, or an avatar in place of both. XML attributes set the label, hint and avatar mode at
 * inflation. setData and setAvatarMode share the visibility rules, and leaving avatar mode re-runs
 * setData so the hint and data views match the stored value.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.util.os.SessionManager;

public class SettingsRow extends RelativeLayout {

    private Context context;
    private LayoutInflater layoutInflater;
    private TextView labelText;
    private TextView hintText;
    private TextView dataText;
    private AvatarWidget avatarWidget;

    private String mLabel = "";
    private String mData = "";
    private String mHint = "";
    private Boolean avatarMode = false;

    /**
     * A row built in code skips attribute parsing, so its fields keep their defaults and its views
     * keep what the layout file sets.
     */
    public SettingsRow(Context context) {
        super(context);
        init(context);
    }

    public SettingsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, because the setters used during parsing write into the inflated
        // TextViews.
        init(context);
        parseAttributes(context, attrs);
    }

    public SettingsRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        parseAttributes(context, attrs);
    }

    private void init(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        // With this as the root, the inflated views become this row's children.
        View view = layoutInflater.inflate(R.layout.widget_settings_row, this);
        labelText = (TextView) view.findViewById(R.id.settings_label_text);
        dataText = (TextView) view.findViewById(R.id.settings_data_text);
        hintText = (TextView) view.findViewById(R.id.settings_hint_text);
        avatarWidget = (AvatarWidget) view.findViewById(R.id.settings_avatar_widget);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsRow);

        // A missing string attribute yields null.
        String label = typedArray.getString(R.styleable.SettingsRow_settingsLabel);
        String hint = typedArray.getString(R.styleable.SettingsRow_settingsHint);
        boolean avatarMode = typedArray.getBoolean(R.styleable.SettingsRow_avatarMode, false);

        // A missing attribute stores null here, replacing the "" default, so getLabel and getHint
        // can return null.
        setLabel(label);
        setHint(hint);
        // Passing false runs setData(""), which shows the hint and hides the data text.
        setAvatarMode(avatarMode);

        // The TypedArray must not be read after recycle.
        typedArray.recycle();
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
        labelText.setText(label);
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
        // A null or empty value shows the hint in place of the data. Avatar mode shows neither.
        if (data == null || data.isEmpty()) {
            dataText.setText("");
            // Example: data "" with avatarMode false shows the hint and hides the data; with
            // avatarMode true both are hidden.
            hintText.setVisibility(avatarMode ? GONE : VISIBLE);
            dataText.setVisibility(GONE);
        } else {
            dataText.setText(data);
            hintText.setVisibility(GONE);
            dataText.setVisibility(avatarMode ? GONE : VISIBLE);
        }
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        this.mHint = hint;
        hintText.setText(hint);
    }

    public Boolean getAvatarMode() {
        return avatarMode;
    }

    public void setAvatarMode(Boolean avatarMode) {
        this.avatarMode = avatarMode;
        if (avatarMode) {
            avatarWidget.setVisibility(View.VISIBLE);
            dataText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            // The avatar's user id is read from the session each time avatar mode is switched on.
            avatarWidget.setUserId(SessionManager.getInstance().getUserId());
        } else {
            avatarWidget.setVisibility(View.GONE);
            setData(mData);
        }
    }
}
