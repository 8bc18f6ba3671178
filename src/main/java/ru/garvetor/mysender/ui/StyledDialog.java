package ru.garvetor.mysender.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.garvetor.mysender.R;

/**
 * Suppressed for the private Builder constructor. After a configuration change or process restart
 * the system re-creates this fragment through the no-argument constructor, without the builder's
 * values and listeners.
 */
@SuppressLint("ValidFragment")
public class StyledDialog extends DialogFragment {

    /**
     * Title string of this dialog
     */
    private String mTitle;
    /**
     * Message string of this dialog
     */
    private String mMessage;
    /**
     * Title string for positive result
     */
    private String mPositiveTitle;
    /**
     * Title string for negative result
     */
    private String mNegativeTitle;
    /**
     * Click listener for positive button
     */
    private View.OnClickListener mPositiveClickListener;
    /**
     * Click listener for negative button
     */
    private View.OnClickListener mNegativeClickListener;
    /**
     * Builder for parameters extracting
     */
    private Builder mBuilder;

    public StyledDialog() {
        super();
    }

    /**
     * Copies the builder's values into the dialog fields.
     */
    private StyledDialog(Builder builder) {
        super();
        this.mBuilder = builder;
        mTitle = builder.mTitle;
        mMessage = builder.mMessage;
        mPositiveTitle = builder.mPositiveTitle;
        mNegativeTitle = builder.mNegativeTitle;
        mPositiveClickListener = builder.mPositiveClickListener;
        mNegativeClickListener = builder.mNegativeClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the platform title bar so the layout's own header is the only title shown.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Sets dialog message
     *
     * @param message to be set
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * Sets dialog title
     *
     * @param title to be set
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Sets the title and listener of the positive button for DialogInterface.BUTTON_POSITIVE, else
     * of the negative one.
     */
    public void setButton(int whichButton, CharSequence text, View.OnClickListener listener) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            mPositiveTitle = text.toString();
            mPositiveClickListener = listener;
        } else {
            mNegativeTitle = text.toString();
            mNegativeClickListener = listener;
        }
    }

    /**
     * Inflates into the container, and the returned view is used as the dialog content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.styled_dialog, container);

        View header = view.findViewById(R.id.header);
        View footer = view.findViewById(R.id.footer);

        // A null title hides the whole header; an empty string still shows it with no text.
        if (mTitle != null) {
            TextView titleText = (TextView) view.findViewById(R.id.title);
            titleText.setText(mTitle);
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        TextView messageText = (TextView) view.findViewById(R.id.message);
        messageText.setText(mMessage);
        messageText.setVisibility(mMessage != null ? View.VISIBLE : View.GONE);
        Button positiveButton = (Button) view.findViewById(R.id.positive);
        positiveButton.setText(mPositiveTitle);
        positiveButton.setOnClickListener(mPositiveClickListener);
        positiveButton.setVisibility(mPositiveTitle != null ? View.VISIBLE : View.GONE);
        Button negativeButton = (Button) view.findViewById(R.id.negative);
        negativeButton.setText(mNegativeTitle);
        negativeButton.setOnClickListener(mNegativeClickListener);
        negativeButton.setVisibility(mNegativeTitle != null ? View.VISIBLE : View.GONE);

        // The footer is hidden only when both button titles are null. Otherwise it keeps its state
        // from the layout.
        if (this.mPositiveTitle == null && this.mNegativeTitle == null) {
            footer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Collects the dialog parameters. Resource-id overloads resolve strings through the context
     * passed to the constructor, so that context must be non-null before any int overload is
     * called.
     */
    public static class Builder {
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mPositiveTitle;
        private String mNegativeTitle;
        private View.OnClickListener mPositiveClickListener;
        private View.OnClickListener mNegativeClickListener;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setMessage(int resId) {
            return setMessage(this.mContext.getString(resId));
        }

        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public Builder setTitle(int resId) {
            return setTitle(this.mContext.getString(resId));
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Replaces any earlier positive title and listener; only the last call counts.
         */
        public Builder setPositiveButton(int resId, View.OnClickListener listener) {
            this.mPositiveTitle = this.mContext.getString(resId);
            this.mPositiveClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, View.OnClickListener listener) {
            this.mNegativeTitle = this.mContext.getString(resId);
            this.mNegativeClickListener = listener;
            return this;
        }

        /**
         * Each call returns a new dialog with the values set so far; later changes to the builder
         * don't reach that dialog.
         */
        public StyledDialog create() {
            return new StyledDialog(this);
        }
    }
}
