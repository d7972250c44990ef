package it.norvevia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.norvevia.android.R;
import it.norvevia.android.Util;

import java.util.List;
import java.util.Map;

/**
 * This class implements an adapter with the following structure:
 * 
 * <ul>
 * <li>Group (visible)<br/>
 * <br/>
 * <ul>
 * <li>Image</li>
 * <li>title</li>
 * <li>seller</li>
 * <li>base price</li>
 * <li>shipping cost</li>
 * <li>Show off. link button</li>
 * <li>Details link button</li>
 * </ul>
 * </li>
 * 
 * <br/>
 * <br/>
 * <li>Group (hidden) <br/>
 * <br/>
 * <ul>
 * <li>Summary</li>
 * <li>Payment mode</li>
 * <li>Shipment time</li>
 * </ul>
 * </li>
 * 
 * </ul>
 * At the same way the group is hidden or shown, the details link is
 * displayed accordingly.
 */
public class OfferAdapter extends SimpleExpandableListAdapter implements
View.OnClickListener {

	/**
	 * An interface used to communicate the ExpandGroup event.
	 */
	public interface ExpandGroupListener {
		/** 
		 * Handle the ExpandGroup event triggered by this adapter.
		 * @param groupPosition the position of the group to toggle
		 * @return true if the group's state is now expanded
		 */
		public boolean toggleGroupExpansion(int groupPosition);
	}

	/**
	 * The holder of the group view of the list row implemented by this adapter
	 */
	private static class GroupViewHolder {
		/** The layout's title */
		TextView title;
		/** The layout's seller */
		TextView seller;
		/** The layout's price */
		TextView price;
		/** The layout's shipping cost */
		TextView shippingCost;
		/** The layout's detail link */
		TextView detail;
		/** The layout's image */
		ImageView image;
		/** The layout's show offer button */
		Button viewOffer;
	}

	/**
	 * Holds the text views of the expanded part of an offer, so recycled child rows skip
	 * findViewById.
	 */
	private static class ChildViewHolder {
		/** The child's summary */
		TextView summary;
		/** The child's shipping time */
		TextView shippingTime;
		/** The child's payment mode */
		TextView paymentMode;
	}

	private Context context;
	private ExpandGroupListener listener;
	private ImageLoader imageLoader;
	/**
	 * Shared with the superclass, so clear and add here change what the list shows.
	 */
	private List<Map<String, String>> groupData;
	private List<List<Map<String, String>>> childData;

	/**
	 * The from/to mappings go to the superclass, but the overridden view methods fill rows by
	 * fixed map keys such as Title, ImageUrl, BasePrice, ShippingCost, Seller and OfferID.
	 */
	public OfferAdapter(Context context,
			List<Map<String, String>> groupData,
			String[] groupFrom, int[] groupTo,
			List<List<Map<String, String>>> childData,
			String[] childFrom, int[] childTo) {

		super(context,
				groupData, R.layout.offer_group_row,
				groupFrom, groupTo,
				childData,R.layout.offer_child_row,
				childFrom, childTo);

		this.context = context;
		this.groupData = groupData;
		this.childData = childData;
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Empties groups and children together, so no child list is left without its group.
	 */
	public void clear() {
		groupData.clear();
		childData.clear();
		notifyDataSetChanged();
	}

	/**
	 * The superclass finds a group's children at the same index in childData, so groups and child
	 * lists must be added in step.
	 */
	public void addChild(List<Map<String,String>> object) {
		childData.add(object);
		notifyDataSetChanged();
	}

	public void addGroup(Map<String, String> object) {
		groupData.add(object);
		notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (convertView == null) {
			holder = new GroupViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.offer_group_row, parent, false);
			// initialize the holder
			holder.title = (TextView) convertView
					.findViewById(R.id.offer_row_title);
			holder.seller = (TextView) convertView
					.findViewById(R.id.offer_row_seller);
			holder.price = (TextView) convertView
					.findViewById(R.id.offer_row_price);
			holder.shippingCost = (TextView) convertView
					.findViewById(R.id.offer_row_shipping_cost);
			holder.detail = (TextView) convertView
					.findViewById(R.id.offer_row_details);
			// One adapter instance handles every row's clicks; onClick tells the targets apart by
			// view id.
			holder.detail.setOnClickListener(this);
			holder.image = (ImageView) convertView
					.findViewById(R.id.offer_row_image);
			holder.viewOffer = (Button) convertView
					.findViewById(R.id.offer_row_show_offer);
			convertView.setTag(holder);
		} else
			holder = (GroupViewHolder) convertView.getTag();
		// Update the position associated to the underlying descriptor (use for the listener)
		holder.detail.setTag(groupPosition);
		
		// Update the view
    	Map<String, String> item = groupData.get(groupPosition);
		Resources res = context.getResources();
		// Populate the holder with data
		holder.title.setText(item.get("Title"));
		imageLoader.displayImage(item.get("ImageUrl"), holder.image);
		
		// parse some fields
		CharSequence basePrice = res.getString(R.string.txt_base_price, item.get("BasePrice"));
		String shipCost = item.get("ShippingCost");
		// Only a numeric cost gets the euro sign, e.g. "5.90" becomes "5.90 €"; any other text is
		// shown as given.
		if (Util.isNumeric(shipCost))
			shipCost = shipCost + " €";
		// Shipping cost and seller go through Html.fromHtml, so their templates and values may
		// carry markup; the base price is shown as plain text.
		Spanned shippingCost = Html.fromHtml(res.getString(R.string.txt_shipping_cost, shipCost));
		Spanned seller = Html.fromHtml(res.getString(R.string.txt_seller, item.get("Seller")));

		holder.price.setText(basePrice);
		holder.shippingCost.setText(shippingCost);
		holder.seller.setText(seller);
		// Rows are recycled, so the position tag is reset on every bind, or a click would open
		// another group's offer.
		holder.viewOffer.setTag(groupPosition);
		holder.viewOffer.setOnClickListener(this);
		// Draws the icon that matches the state the list reports for this bind.
		setupDetailsIcon(isExpanded, holder.detail);
		return convertView;
	}
	
	/**
	 * Set an icon for the detail link, based on the state of the associated group (expanded/collapsed)
	 * @param isExpanded
	 * @param detail
	 */
	private void setupDetailsIcon(boolean isExpanded, TextView detail) {
		// Two spaces are appended; the image span replaces the last one, leaving one space between
		// the text and the icon. For "Details" (7 chars) the span covers index 8 to 9.
		Spannable detailText = new SpannableStringBuilder(context.getString(R.string.txt_details)).append("  ");
		ImageSpan imageSpan;
		if (isExpanded)
			imageSpan = new ImageSpan(context, R.drawable.expander_close, ImageSpan.ALIGN_BASELINE);
		else
			imageSpan = new ImageSpan(context, R.drawable.expander_open, ImageSpan.ALIGN_BASELINE);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
		detailText.setSpan(imageSpan, detailText.length()-1, detailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		detail.setText(detailText);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.offer_child_row, parent, false);
			holder = new ChildViewHolder();
			holder.summary = (TextView) convertView.findViewById(R.id.child_row_summary);
			holder.shippingTime = (TextView) convertView.findViewById(R.id.child_row_shipping_time);
			holder.paymentMode = (TextView) convertView.findViewById(R.id.child_row_payment_mode);
			convertView.setTag(holder);
		} else 
			holder = (ChildViewHolder) convertView.getTag();
		
		Map<String, String> item = groupData.get(groupPosition);
		CharSequence summary = Html.fromHtml(item.get("Summary"));
		CharSequence shippingTime = Html.fromHtml(item.get("ShippingTime"));
		CharSequence paymentMode = Html.fromHtml(item.get("PaymentMode"));
		
		holder.summary.setText(summary);
		holder.shippingTime.setText(shippingTime);
		holder.paymentMode.setText(paymentMode);
		return convertView;
	}

	public void setExpandGroupListener(ExpandGroupListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Both the details link and the show-offer button send clicks here; any other view is only
		// logged.
		switch (v.getId()) {
		case R.id.offer_row_details:
			handleDetailClick(v);
			break;
		case R.id.offer_row_show_offer:
			handleShowOffer(v);
			break;
		default:
			Log.e("Norvevia", "OnClick not implemented for view " + v);
			break;
		}
	}
	
	/**
	 * Handle the click event on a group's detail link
	 * @param v
	 */
	private void handleDetailClick(View v) {
		if (listener != null) {
			// The group position stored by getGroupView on the latest bind.
			Integer pos = (Integer) v.getTag();
			if (pos == null) {
				Log.e("Norvevia", "Tag not set");
				return;
			}
			// The icon follows the listener's returned state at once, without waiting for the
			// group view to be bound again.
			boolean expanded = listener.toggleGroupExpansion(pos);
			TextView tv = (TextView) v;
			setupDetailsIcon(expanded, tv);
		} else
			Log.e("Norvevia", "ExpandGroupListener not set");
	}
	
	/**
	 * Handle the click event on a group's show offer button (open the external browser with the offer url)
	 * @param v
	 */
	private void handleShowOffer(View v) {
		Integer pos = (Integer) v.getTag();
		if (pos == null)
			Log.e("Norvevia", "Tag not set");
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The group's OfferID is turned into a URI by Util.getRedirectUrl and opened with
			// ACTION_VIEW.
			intent.setData(Util.getRedirectUrl(groupData.get(pos).get("OfferID")));
			context.startActivity(intent);
		}
	}

}
