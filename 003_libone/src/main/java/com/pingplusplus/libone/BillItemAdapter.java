package com.pingplusplus.libone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class BillItemAdapter extends BaseAdapter  {
	class ViewHolder {
	     TextView name;
	     TextView count;
	     TextView categoryName;
	 }
	private List<String> mList;
	private Context mContext;
	public BillItemAdapter(Context mContext) {
		this.mContext = mContext;
	}
	public void setData(List<String> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty until setData supplies one.
		return null == mList ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// Rows are inflated once and reused. The holder kept in the tag avoids repeated
		// findViewById lookups.
		if(null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getResourceId(mContext, "layout", "pingpp_bill_item"), null);
			convertView.setClickable(false);
			holder = new ViewHolder();
			holder.count =(TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "count"));
			holder.name = (TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "name"));
			holder.categoryName = (TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "category_name"));
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String item = mList.get(position);
		String entry = item;
		// A null item shows as an empty row.
		if(null == item) {
			item = entry = "";
		}
//		item format: [category|]name x count
		String[] parts = item.split("\\|");
		// Only items containing "|" show a category. The text after it is then parsed for name and
		// count, so "Drinks|Tea x 2" gives category "Drinks", name "Tea " and count " x  2".
		if ( 0 <= item.indexOf("|")) {
			holder.categoryName.setVisibility(View.VISIBLE);
			holder.categoryName.setText(parts[0]);
			entry = parts[1];
		}else {
			// INVISIBLE keeps the category view's layout space, unlike GONE.
			holder.categoryName.setVisibility(View.INVISIBLE);
		}
		// The part before an "x" that only a number follows becomes the name and that number the
		// count, so a name may hold an "x" itself.
		String[] nameAndCount = entry.split("x(?=\\s*\\d+\\s*$)");
		holder.name.setText(nameAndCount[0]);
		// Without such an "x", the count defaults to " x 1".
		if(nameAndCount.length < 2) {
			holder.count.setText(" x 1");
		}else {
			holder.count.setText(" x " + nameAndCount[1]);
		}
	    return convertView;
	}

}
