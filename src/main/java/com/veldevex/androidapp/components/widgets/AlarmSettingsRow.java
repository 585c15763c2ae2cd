/*
 * A settings row that inflates a layout holding a label, a data text, a hint text and a switch,
 * then shows either the switch or the data and hint texts. XML attributes set the label, hint and
 * switch mode through the same setters code uses. setData and setSwitchMode both change
 * visibility, so the last call decides what shows. init must run before any setter, because the
 * setters write into the views it looks up.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.veldevex.androidapp.R;

public class AlarmSettingsRow extends RelativeLayout {
    private TextView labelText;
    private MySwitch checkBox;
    private TextView dataText;
    private TextView hintText;

    private Context context;

    private String mLabel = "";
    private String mData = "";
    private String mHint = "";
    private Boolean switchMode = false;


    public AlarmSettingsRow(Context context) {
        super(context);
        // Without attributes, parseAttributes is skipped, so the fields keep their initial values
        // and the views keep the visibility the layout gives them.
        init(context);
    }

    public AlarmSettingsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        parseAttributes(context, attrs);
    }

    public AlarmSettingsRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        // init comes first because parseAttributes calls setters that dereference the views init
        // finds.
        parseAttributes(context, attrs);
    }


    private void init(Context context) {
        this.context = context;

        // Inflating with this row as root attaches the layout's views to it, so findViewById on
        // the result finds them.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_alarm_settings_row, this);

        // Get the Views
        labelText = (TextView) view.findViewById(R.id.alarm_settings_label_text);
        dataText = (TextView) view.findViewById(R.id.alarm_settings_data_text);
        hintText = (TextView) view.findViewById(R.id.alarm_settings_hint_text);
        checkBox = (MySwitch) view.findViewById(R.id.alarm_settings_checkbox);

    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AlarmSettingsRow);

        // getString returns null for an absent attribute, so setLabel can replace the "" default
        // with null.
        String label = values.getString(R.styleable.AlarmSettingsRow_alarmLabel);
        String hint = values.getString(R.styleable.AlarmSettingsRow_alarmLabelHint);
        boolean switchModeSet = values.getBoolean(R.styleable.AlarmSettingsRow_alarmSwitchMode, false);

        setLabel(label);
        setHint(hint);
        setSwitchMode(switchModeSet);

        // The TypedArray is recycled only after every value has been read from it.
        values.recycle();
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
        // An empty string counts as no data: setData("") clears the text, hides the data view and
        // shows the hint.
        if(data != null && !data.isEmpty()) {
            dataText.setText(data);
            hintText.setVisibility(GONE);
            dataText.setVisibility(VISIBLE);
        } else {
            dataText.setText("");
            // switchMode is not checked here, so in switch mode this still makes a text visible
            // next to the switch.
            hintText.setVisibility(VISIBLE);
            dataText.setVisibility(GONE);
        }
    }

    public Boolean getDataBoolean() {
        return checkBox.isChecked();
    }

    public void setDataBoolean(Boolean enabled) {
        // A null enabled throws on unboxing.
        this.checkBox.setChecked(enabled);
        // Forcing switch mode hides the data and hint texts.
        setSwitchMode(true); // make sure it's visible!
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        this.mHint = hint;
        hintText.setText(hint);
    }

    public Boolean getSwitchMode() {
        return switchMode;
    }

    public void setSwitchMode(Boolean switchMode) {
        this.switchMode = switchMode;
        // A null switchMode throws on unboxing.
        if(switchMode) {
            checkBox.setVisibility(VISIBLE);
            dataText.setVisibility(GONE);
            hintText.setVisibility(GONE);
        } else {
            checkBox.setVisibility(GONE);
            // Leaving switch mode shows both texts whether or not data is set; a later setData
            // picks one of them.
            dataText.setVisibility(VISIBLE);
            hintText.setVisibility(VISIBLE);
        }
    }
}
