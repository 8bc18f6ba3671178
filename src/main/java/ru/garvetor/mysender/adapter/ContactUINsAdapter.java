/*
 * Lists the accessory entries of one ContactBean, showing each entry's number and type. setObj
 * swaps in the bean's chat beans and refreshes the list. getView reuses recycled rows through a
 * holder and registers this adapter as the click listener of every row's image.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;

public class ContactUINsAdapter extends BaseAdapter implements View.OnClickListener {

      private ArrayList<ContactAccessoriesBean> objs;
      private LayoutInflater mInflater;
      private Context mContext;
      
      private class ViewHolder{
              TextView name,desc;
              ImageView img;
      }

      public ContactUINsAdapter(Context context) {

              mContext = context;
              // Starts empty so getCount works before setObj is first called.
              objs = new ArrayList<ContactAccessoriesBean>();
              mInflater = LayoutInflater.from(mContext);
      }

      public void setObj(ContactBean bean){
    	  // A null bean keeps the current list but still triggers a refresh; a non-null bean's
    	  // list is used directly, so later changes to it show up on the next refresh.
    	  if(bean!=null)objs = bean.getChatBeans();
      	this.notifyDataSetChanged();
      }
              
      @Override
      public int getCount() {
              return objs.size();
      }

      @Override
      public ContactAccessoriesBean getItem(int position) {
              return objs.get(position);
      }

      @Override
      public long getItemId(int position) {
              // Every item reports id 0, so ids can't tell rows apart.
              return 0;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

              ViewHolder holder = null;
              if (convertView == null) {
                      holder = new ViewHolder();
                      // Inflated without a parent, so layout params from the row's XML root are
                      // not applied.
                      convertView = mInflater.inflate(R.layout.contact_uins_list_row, null);
                      
                      holder.desc  = (TextView) convertView.findViewById(R.id.contact_desc_tw);
                      holder.name = (TextView) convertView.findViewById(R.id.contact_name_tw);
                      holder.img = (ImageView) convertView.findViewById(R.id.contact_img);                      
                      
                      // Set only when a row is first created; recycled rows keep this listener.
                      holder.img.setOnClickListener(this);
                      
                      convertView.setTag(R.id.tag_view, holder);
              } else {
                      holder = (ViewHolder) convertView.getTag(R.id.tag_view);
              }
              ContactAccessoriesBean b = getItem(position);    
              
              holder.name.setText(b.getNum());
              holder.desc.setText(b.getType());
                            
              // The holder stays under R.id.tag_view, while the plain tag holds the bound
              // ContactAccessoriesBean.
              convertView.setTag(b);              
              return convertView;
      }

	@Override
	public void onClick(View v) {
		Toast.makeText(mContext,"TAP", Toast.LENGTH_SHORT).show();
	}

}
