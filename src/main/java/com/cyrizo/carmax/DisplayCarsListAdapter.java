package com.cyrizo.carmax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the cars of one saved search, a row each: the car's picture, price, descriptions and a
 * marker on the cars flagged new.
 */
public class DisplayCarsListAdapter extends BaseAdapter {

	private ArrayList<Car> cars = new ArrayList<Car>();

	private LayoutInflater mInflater;

	// Pictures already fetched, by image link, so that redrawing a row does not fetch again.
	private HashMap<String, Bitmap> pictures = new HashMap<String, Bitmap>();

	public DisplayCarsListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(Car car) {
		cars.add(car);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cars.size();
	}

	@Override
	public Object getItem(int position) {
		return cars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.images_and_text_row, parent, false);
		}
		Car car = cars.get(position);
		((TextView) convertView.findViewById(R.id.price)).setText(car.getPrice());
		((TextView) convertView.findViewById(R.id.desc)).setText(car.getTitle() + "\n" + car.getMainDescription());
		((TextView) convertView.findViewById(R.id.secdesc)).setText(car.getSecondaryDescription() + "\n" + car.getLocation());
		convertView.findViewById(R.id.new_icon).setVisibility("true".equals(car.getIsNew()) ? View.VISIBLE : View.GONE);

		// The picture is fetched on its own thread; the tag tells a recycled row not to take a
		// picture meant for the car it showed before.
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setTag(car.getImageLink());
		image.setImageBitmap(pictures.get(car.getImageLink()));
		if (!pictures.containsKey(car.getImageLink())) {
			new Thread(new LoadImage(image, car.getImageLink())).start();
		}
		return convertView;
	}

	private class LoadImage implements Runnable {
		private ImageView image;
		private String link;

		public LoadImage(ImageView image, String link) {
			this.image = image;
			this.link = link;
		}

		public void run() {
			try {
				InputStream s = new URL(link).openStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(s);
				s.close();
				image.post(new Runnable() {
					public void run() {
						pictures.put(link, bitmap);
						if (link.equals(image.getTag())) {
							image.setImageBitmap(bitmap);
						}
					}
				});
			} catch (Exception e) {
				Log.e("Image download in DisplayCarsListAdapter", e.toString());
			}
		}
	}
}
