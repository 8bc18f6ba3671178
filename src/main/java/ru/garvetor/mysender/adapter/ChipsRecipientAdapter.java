package ru.garvetor.mysender.adapter;

import android.content.Context;

import android.view.LayoutInflater;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.DropdownChipLayouter;

import ru.garvetor.mysender.R;

/**
 * Recipient suggestion adapter for the chips field, using its own dropdown row layout.
 */
public class ChipsRecipientAdapter extends BaseRecipientAdapter{
    /**
     * The preferred number of results to be retrieved.
     */
    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    public ChipsRecipientAdapter(Context context) {
        // The 1 is passed unchanged as BaseRecipientAdapter's third constructor argument.
        super(context,DEFAULT_PREFERRED_MAX_RESULT_COUNT,1);
        // the chips library takes the row layout from its dropdown layouter
        setDropdownChipLayouter(new DropdownChipLayouter(LayoutInflater.from(context), context) {
            @Override
            protected int getItemLayoutResId() {
                return getItemLayout();
            }
        });
    }

    protected int getItemLayout() {
        return R.layout.mms_chips_recipient_dropdown_item;
    }
}
