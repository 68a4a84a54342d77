/*
 * Keeps one process-wide list of image groups, each holding its paths and a selection list.
 * AddImage fills the list and GetAllSelect joins every group's selections in group order.
 */
package com.fenvibex.yilu.view;

import java.util.ArrayList;

public class GroupImage {
	public static ArrayList<GroupImage> allimage = new ArrayList<>();
	public String name = "";
	public ArrayList<String> child = new ArrayList<>();
	public ArrayList<String> select = new ArrayList<>();

	public static void AddImage(String path, String group_name) {
		// The names camera and screenshots, in any letter case, are stored under fixed display
		// names.
		if (group_name.toLowerCase().equals("camera")) {
			group_name = "相机胶卷";
		} else if (group_name.toLowerCase().equals("screenshots")) {
			group_name = "屏幕截图";
		}
		for (int i = 0, c = allimage.size(); i < c; i++) {
			if (allimage.get(i).name.equals(group_name)) {
				allimage.get(i).child.add(path);
				return;
			}
		}
		GroupImage one = new GroupImage();
		one.name = group_name;
		one.child.add(path);
		allimage.add(one);
	}

	public static ArrayList<String> GetAllSelect() {
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0, c = allimage.size(); i < c; i++) {
			result.addAll(allimage.get(i).select);
		}
		return result;
	}

	/**
	 * Returns the path added most recently, or null for an empty group.
	 */
	public String GetFirstPath() {
		if (child.size() <= 0)
			return null;
		else
			return child.get(child.size() - 1);
	}
}
