/*
 * Stores one contact detail, a value in num and a type label in type, as an ORMLite row, and
 * builds the editing row for it. getView inflates the row, puts num into the EditText, and picks
 * the input type and the spinner's label list from the ContactDataTypes value. It then registers
 * the bean as the spinner's listener, so each selection is written back into type. Edited text
 * reaches num only when notifyDataChanged is called, because value_et is read at no other time.
 * setFieldType copies num into only_phone_field, so for a phone detail num must be set before
 * fieldType.
 */
package ru.garvetor.mysender.beans;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.enums.ContactDataTypes;
import ru.garvetor.mysender.utils.Utils;

public class ContactAccessoriesBean implements AdapterView.OnItemSelectedListener {
    /**
     * String names of persisted fields, each equal to the Java name of a field below
     * (contactBean_id, num, fieldType, only_phone_field), which ORMLite uses as the column name by
     * default.
     */
    public static final String CONTACT_BEAN_ID="contactBean_id";
    public static final String VALUE="num";
    public static final String DATA_TYPE="fieldType";
    public static final String PHONE_NUM="only_phone_field";

    /**
     * ORMLite assigns this on insert; a bean that has not been saved keeps 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(dataType = DataType.STRING)
    private String num;
    @DatabaseField(dataType = DataType.STRING)
    private String type;
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean isOnline=false;
    @DatabaseField()
    private long contactBean_id;
    @DatabaseField(dataType = DataType.STRING)
    private String fieldType;
    /**
     * For phone details, a copy of num passed through Utils.getAlldigits; setFieldType and
     * setOnly_phone_field are the only writers.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String only_phone_field;


    /**
     * ORMLite needs a no-argument constructor to build beans from rows; num and type stay null
     * until a setter or getView fills them.
     */
    public ContactAccessoriesBean(){
    }

    public ContactAccessoriesBean(String num,String type){
        this.num=num;
        this.type=type;
    }
    public String getNum() {
        return num;
    }
    public void setNum(String num) {
        this.num=num;

    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type=type;
    }
    public int getId(){
        return id;
    }
    public void setId(int id){
        this.id=id;
    }

    @Override
    public String toString() {
        return type.concat(" ").concat(num).concat(". ");
    }

    /**
     * Maps stored type names to string resource ids for display; a constant's name must equal an
     * item in the spinner arrays for CustomSpinnerAdapter.getTitle to show its localized title.
     */
    public enum TypeValue{
        mobile(R.string.mobile),
        home(R.string.home),
        work(R.string.work),
        fax(R.string.fax),
        other(R.string.other),
        icq(R.string.icq);

        private int title;

        TypeValue(int title){
            this.title=title;
        }

        public int getTitle(){
            return this.title;
        }
    }

    /**
     * Keeps the raw type strings as its items, so getItem and the spinner selection return values
     * such as "mobile", while the views show localized titles.
     */
    private class CustomSpinnerAdapter extends BaseAdapter{

        private ArrayList<String> type_list=new ArrayList<String>();
        private LayoutInflater mInflater;

        public CustomSpinnerAdapter(String[] list,LayoutInflater inflater){
            for (int i = 0; i < list.length; i++) {
                type_list.add(list[i]);
            }
            mInflater = inflater;
        }

        /**
         * Notifying after the append makes the spinner re-read getCount, so the new item can be
         * selected at once.
         */
        public void add(String type){
            type_list.add(type);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return type_list.size();
        }

        @Override
        public String getItem(int position) {
            return type_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * The title of a TypeValue constant; any other item, such as a type appended by getView,
         * shows as it is.
         */
        private CharSequence getTitle(int position) {
            for (TypeValue value : TypeValue.values())
                if (value.name().equals(getItem(position)))
                    return mInflater.getContext().getText(value.getTitle());
            return getItem(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view for every position and ignores convertView, so rows are never
            // recycled.
            TextView view = (TextView)mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            view.setText(getTitle(position));
            return view;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)mInflater.inflate(R.layout.simple_spinner_item, parent, false);
            view.setText(getTitle(position));
            return view;
        }
    }

    /**
     * Builds a detached edit row for this bean; the caller adds it to a layout and supplies the
     * delete listener.
     */
    public View getView(Context context,View.OnClickListener listener,ContactDataTypes dataType){
        String [] types;
        // Null values become empty strings, so setText, the equals check below and toString get a
        // non-null value.
        if(num==null)
            this.num=new String();
        if(type==null)
            this.type=new String();
        LayoutInflater inflater=LayoutInflater.from(context);
        View edit_view=inflater.inflate(R.layout.contact_details_edit_row, null);
        // Kept in a field so notifyDataChanged can read the edited text later.
        value_et=(EditText)edit_view.findViewById(R.id.value_edit_text);
        value_et.setText(num);
        switch(dataType){
            case phone:
                value_et.setRawInputType(InputType.TYPE_CLASS_PHONE);
                types=context.getResources().getStringArray(R.array.phone_value_types);
                break;
            case email:
                value_et.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                types=context.getResources().getStringArray(R.array.email_value_types);
                break;
            // Addresses and UINs keep whatever input type the layout declares; only the label list
            // changes.
            case adress:
                types=context.getResources().getStringArray(R.array.address_value_types);
                break;
            case uin:
                types=context.getResources().getStringArray(R.array.uins_value_types);
                break;
            default:
                types=context.getResources().getStringArray(R.array.phone_value_types);
        }
        ImageButton delete=(ImageButton)edit_view.findViewById(R.id.delete_button);
        delete.setOnClickListener(listener);
        Spinner spinner=(Spinner)edit_view.findViewById(R.id.type_choose);
        CustomSpinnerAdapter adapter=new CustomSpinnerAdapter(types,inflater);
        spinner.setAdapter(adapter);

        // Selects the stored type if it is among the labels, and otherwise appends it as an extra
        // item and selects that. Example: labels {mobile, home, work} and type "pager" make
        // "pager" item 3, which is then selected. An empty type leaves the spinner at its first
        // item.
        if(type!=null&&!type.equals("")){
            boolean add_type=true;
            for(int i=0;i<adapter.getCount();i++){
                if(adapter.getItem(i).equals(type)){
                    spinner.setSelection(i);
                    add_type=false;
                    break;
                }
            }
            if(add_type){
                adapter.add(type);
                spinner.setSelection(adapter.getCount()-1);
            }
        }
        spinner.setOnItemSelectedListener(this);
        // The delete listener can read the whole row from the button's default tag and the detail
        // kind from tag_view_type, while the row's own tag leads back to this bean.
        delete.setTag(edit_view);
        delete.setTag(R.id.tag_view_type, dataType);
        edit_view.setTag(this);
        return edit_view;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Stores the raw adapter item, such as "mobile", and never the localized title that the
        // spinner shows.
        this.type=parent.getSelectedItem().toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }

    /**
     * Null until getView runs, so notifyDataChanged does nothing for a bean that was never shown.
     */
    private EditText value_et;
    /**
     * Copies the edited value into num with surrounding whitespace trimmed; it has to be called
     * before the bean is saved, or the edits are lost.
     */
    public void notifyDataChanged() {
        if(value_et!=null)
        this.num=value_et.getText().toString().trim();
    }

    public boolean isOnline() {
        return isOnline;
    }
    public void setOnline(boolean b) {
        this.isOnline=b;
    }

    public long getContactBean_id() {
        return contactBean_id;
    }

    public void setContactBean_id(long contactBean_id) {
        this.contactBean_id = contactBean_id;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * fieldType must be non-null. When it equals "phone", only_phone_field is derived from the
     * current num, so a later change to num does not update it.
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
        if(fieldType.equals(ContactDataTypes.phone.name())) {
           setOnly_phone_field(num);
        }
    }

    public String getOnly_phone_field() {
        return only_phone_field;
    }

    public void setOnly_phone_field(String only_phone_field) {
        this.only_phone_field = Utils.getAlldigits(only_phone_field);
    }
}
