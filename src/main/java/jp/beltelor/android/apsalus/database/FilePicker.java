/*
 * Keeps one shared browse state for picking files under external storage. The state is a stack of
 * path segments below the root, each paired with the Bundle pushed with it. push, pop and
 * popToRoot change the stack and call reload, which fills sorted lists of readable subdirectory
 * names and .xml file names. getCount and getView show those lists as rows: an extra parent row 0
 * when below the root, then directories, then files.
 */
package jp.beltelor.android.apsalus.database;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.beltelor.android.apsalus.R;

public final class FilePicker {
	private static FilePicker instance = new FilePicker();
	private String rootPath;
	private ArrayList pathSegments;
	private ArrayList bundleStack;
	private ArrayList directoryNames;
	private ArrayList fileNames;

	private FilePicker() {
		super();
		this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		this.pathSegments = new ArrayList();
		this.bundleStack = new ArrayList();
		this.directoryNames = new ArrayList();
		this.fileNames = new ArrayList();
	}
	
	public static FilePicker getInstance() {
		return instance;
	}

	/**
	 * Inflates a new row on every call, and tags it with its icon's drawable id so callers can
	 * tell the row kind. Example below the root with 2 directories: position 0 is the parent row,
	 * 1 and 2 are directories, and 3 maps to fileNames index 3-1-2 = 0.
	 */
	public final View getView(int position, LayoutInflater inflater) {
		View view = null;
		view = inflater.inflate(R.layout.file_picker_item, null);
		ImageView icon = (ImageView)view.findViewById(R.id.icon_list);
		TextView text = (TextView)view.findViewById(R.id.text_list);
		if (this.pathSegments.size() == 0) {
			if (position < this.directoryNames.size()) {
				text.setText((CharSequence)this.directoryNames.get(position));
				icon.setImageResource(R.drawable.ic_menu_archive);
				view.setTag(Integer.valueOf(R.drawable.ic_menu_archive));
			} else {
				text.setText((CharSequence)this.fileNames.get(position - this.directoryNames.size()));
				icon.setImageResource(R.drawable.ic_menu_agenda);
				view.setTag(Integer.valueOf(R.drawable.ic_menu_agenda));
			}
		} else if (position == 0) {
			text.setText("上のパスへ");
			icon.setImageResource(R.drawable.ic_menu_revert);
			view.setTag(Integer.valueOf(R.drawable.ic_menu_revert));
		} else if (position - 1 < this.directoryNames.size()) {
			text.setText((CharSequence)this.directoryNames.get(position - 1));
			icon.setImageResource(R.drawable.ic_menu_archive);
			view.setTag(Integer.valueOf(R.drawable.ic_menu_archive));
		} else {
			text.setText((CharSequence)this.fileNames.get(position - 1 - this.directoryNames.size()));
			icon.setImageResource(R.drawable.ic_menu_agenda);
			view.setTag(Integer.valueOf(R.drawable.ic_menu_agenda));
		}
		return view;
	}
	
	/**
	 * The segment and its bundle are added together, so both lists stay the same length.
	 */
	public final void push(String segment, Bundle bundle) {
		this.pathSegments.add(segment);
		this.bundleStack.add(bundle);
		reload();
	}

	public final String getCurrentPath() {
		StringBuilder path = new StringBuilder(this.rootPath);
		for (int i = 0; i < this.pathSegments.size(); ++i) {
			path.append("/")
				.append((String)this.pathSegments.get(i));
		}
		return path.toString();
	}

	/**
	 * Needs at least one pushed segment, since remove(-1) throws IndexOutOfBoundsException.
	 * Returns the bundle from the matching push.
	 */
	public final Bundle pop() {
		this.pathSegments.remove(this.pathSegments.size() - 1);
		Bundle b = (Bundle)this.bundleStack.remove(this.bundleStack.size() - 1);
		reload();
		return b;
	}
	
	/**
	 * Returns the first bundle pushed, the one saved on leaving the root. At the root it returns
	 * null and does not reload.
	 */
	public final Bundle popToRoot() {
		Bundle b = null;
		if (this.pathSegments.size() > 0) {
			b = (Bundle)this.bundleStack.get(0);
			this.pathSegments.clear();
			this.bundleStack.clear();
			reload();
		}
		return b;
	}
	
	public final void reload() {
		// listFiles returns null when the path is not a readable directory, and the lists then
		// keep their previous contents.
		final File[] files = new File(getCurrentPath()).listFiles();
		if (files != null) {
			Arrays.sort(files);
			this.directoryNames.clear();
			this.fileNames.clear();
			for (int i = 0; i < files.length; ++i) {
				// Unreadable directories and non-.xml files are skipped, and the suffix check is
				// case-sensitive.
				if (files[i].isDirectory() && files[i].canRead()) {
					this.directoryNames.add(files[i].getName());
				} else if (files[i].isFile() && files[i].getPath().endsWith(".xml")) {
					this.fileNames.add(files[i].getName());
				}
			}
		}
	}

	public final int getCount() {
		return this.pathSegments.size() == 0 ? this.directoryNames.size() + this.fileNames.size() : this.directoryNames.size() + this.fileNames.size() + 1;
	}

	public final boolean hasParent() {
		return this.pathSegments.size() != 0;
	}
}
