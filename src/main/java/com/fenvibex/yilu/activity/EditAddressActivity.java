/*
 * Edits or creates a postal address whose region is picked from three chained spinners for
 * province, city and district. loadArea fetches one level's rows from district_get_data, keyed by
 * the parent row's id, and either onItemSelected or the response callback then moves on to the
 * next level. During the first pass, initialLoad makes each level preselect the row whose name
 * matches areaNames, which comes from the defaults or from the address passed in; calling loadArea
 * with level 3 clears the flag. btn_save_click reads the chosen rows back out of areaArrays and
 * posts an insert or a modify request, depending on whether the update extra is present.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    EditText nameText;
    EditText mobileText;
    EditText zipText;
    EditText addressText;

    /**
     * Raw server arrays, one per level. Spinner position i maps to element i of areaArrays[level],
     * so each adapter and its array must be filled together. A level not loaded yet is empty.
     */
    JSONArray[] areaArrays = new JSONArray[]{new JSONArray(), new JSONArray(), new JSONArray()};
    /**
     * Row to preselect at each level during the initial pass. loadArea's callback sets it when a
     * row's name matches areaNames; otherwise it stays at 0.
     */
    int[] selectedIndexes = new int[]{0, 0, 0};
    /**
     * Ids sent on save for each level. A name match during the initial pass overwrites the
     * defaults, and btn_save_click overwrites them again from the selected rows.
     */
    String[] areaIds = new String[]{"11", "177", "2167"};
    /**
     * Names that drive the initial preselection. In edit mode, onCreate replaces them with the
     * address's province, city and dist.
     */
    String[] areaNames = new String[]{"浙江省", "温州市", "鹿城区"};
    /**
     * True until loadArea is called with level 3. While it is set, responses only record name
     * matches, and onItemSelected advances the chain instead of the callback.
     */
    boolean initialLoad = true;

    ArrayAdapter<String> provinceAdapter;
    ArrayAdapter<String> cityAdapter;
    ArrayAdapter<String> distAdapter;


    Spinner provinceSpinner;
    Spinner citySpinner;
    Spinner distSpinner;
    ImageView isDeliverCheck;

    /**
     * addr_id of the address being edited; it stays null when creating a new address.
     */
    String addressId;

    /**
     * Requests the rows of one level (0 province, 1 city, 2 district) and refills that level's
     * adapter. Levels 1 and 2 send upid, taken from the parent level's areaArrays entry at the
     * parent spinner's current position, so the parent list must already be loaded. A parent with
     * nothing selected (position -1) ends the chain.
     */
    public void loadArea(final int level) {
        // Level 3 lies past the district spinner, so the cascade is complete and the initial
        // preselection phase ends here.
        if (level >= 3) {

            if (initialLoad) {
                initialLoad = false;
            }
            return;
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        ArrayAdapter<String> targetAdapter = null;

        try {
            // The top level sends no upid.
            if (level == 0) {
                targetAdapter = provinceAdapter;
            } else if (level == 1) {
                int index = provinceSpinner.getSelectedItemPosition();
                if (index < 0) {
                    return;
                }
                JSONObject obj = areaArrays[0].getJSONObject(index);
                targetAdapter = cityAdapter;
                params.put("upid", obj.getString("id"));
                // Resets the spinner being loaded to its first row before the response replaces
                // its list.
                citySpinner.setSelection(0, true);
            } else if (level == 2) {
                int index = citySpinner.getSelectedItemPosition();
                if (index < 0) {
                    return;
                }
                JSONObject obj = areaArrays[1].getJSONObject(index);
                targetAdapter = distAdapter;
                params.put("upid", obj.getString("id"));
                distSpinner.setSelection(0, true);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Copied to a final local so the anonymous callback can use it.
        final ArrayAdapter<String> listAdapter = targetAdapter;

        Default.PostServerInfo("district_get_data", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String jsonText) {
                // A null result leaves the adapter and areaArrays[level] as they were and stops
                // the chain at this level.
                Object objs = Default.CheckServerStatus(jsonText);
                if (objs != null) {
                    try {
                        listAdapter.clear();
                        JSONArray arrays = (JSONArray) objs;
                        // Stored together with the adapter rows so that spinner position i keeps
                        // mapping to element i.
                        areaArrays[level] = arrays;
                        for (int i = 0; i < arrays.length(); ++i) {
                            JSONObject obj = arrays.getJSONObject(i);
                            String name = obj.getString("name");
                            listAdapter.add(name);
                            // Only during the initial pass: a row named like areaNames[level]
                            // becomes the preselected position and its id is kept. With no match,
                            // the index keeps its earlier value.
                            if (initialLoad) {
                                if (areaNames[level].equals(name)) {
                                    selectedIndexes[level] = i;
                                    areaIds[level] = obj.getString("id");
                                }
                            }
                        }

                        listAdapter.notifyDataSetChanged();

                        // After the initial pass, each loaded level triggers the next, so changing
                        // the province reloads both city and district. During the initial pass,
                        // onItemSelected drives the next level instead, after it has applied the
                        // preselection.
                        if (!initialLoad) {
                            loadArea(level + 1);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Back();
        Title(getResources().getString(R.string.tjdz));
        nameText = (EditText) findViewById(R.id.txt_peoplename);
        mobileText = (EditText) findViewById(R.id.txt_peoplemobile);
        zipText = (EditText) findViewById(R.id.txt_zipcode);
        addressText = (EditText) findViewById(R.id.txt_address);
        isDeliverCheck = (ImageView) findViewById(R.id.btn_checkbox);
        provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
        citySpinner = (Spinner) findViewById(R.id.spinner_city);
        distSpinner = (Spinner) findViewById(R.id.spinner_dist);
        provinceSpinner.setOnItemSelectedListener(this);
        citySpinner.setOnItemSelectedListener(this);
        distSpinner.setOnItemSelectedListener(this);

        // Adapters start empty; loadArea fills them.
        provinceAdapter = new ArrayAdapter<String>(this, R.layout.text_spinner, new ArrayList());
        cityAdapter = new ArrayAdapter<String>(this, R.layout.text_spinner, new ArrayList());
        distAdapter = new ArrayAdapter<String>(this, R.layout.text_spinner, new ArrayList());
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner.setAdapter(cityAdapter);
        distSpinner.setAdapter(distAdapter);


        // The update extra selects edit mode: the delete button is shown and the fields are filled
        // from the JSON in the data extra.
        if (GetIntentData("update") == null) {
            Title(getResources().getString(R.string.adddz));
        } else {
            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            try {
                JSONObject obj = (JSONObject) Default.GetJson(GetIntentData("data").toString());
                addressId = obj.getString("addr_id");
                nameText.setText(obj.getString("contname"));
                mobileText.setText(obj.getString("mobile"));
                zipText.setText(obj.getString("postalcode"));
                addressText.setText(obj.getString("address"));
                // These names drive preselection during the initial loadArea pass; the ids are
                // recovered from the rows that match.
                areaNames = new String[]{obj.getString("province"), obj.getString("city"), obj.getString("dist")};
                // Only an isdeliver of "1" changes the check box; otherwise it keeps the tag and
                // image it already had.
                if ("1".equals(obj.getString("isdeliver"))) {
                    isDeliverCheck.setTag("1");
                    isDeliverCheck.setImageResource(R.mipmap.check_box_select);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Starts the cascade at the province level; the lower levels follow from selection events.
        loadArea(0);

    }


    /**
     * Toggles the check box between tag "0" and "1", which btn_save_click sends as isdeliver. Any
     * tag other than "0" is treated as checked and flips to "0".
     */
    public void btn_check_box_click(View view) {
        ImageView checkBox = (ImageView) view;
        if (checkBox.getTag().equals("0")) {
            checkBox.setImageResource(R.mipmap.check_box_select);
            checkBox.setTag("1");
        } else {
            checkBox.setImageResource(R.mipmap.check_box_noselect);
            checkBox.setTag("0");
        }
    }

    /**
     * Deletes by the id intent extra. On success it returns to the caller with isdelete set to
     * true in the result intent.
     */
    public void btn_delete_click(View view) {
        Default.PostServerInfo("m_user_delete_address", "addr_id", GetIntentData("id").toString(), new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String jsonText) {
                if (Default.CheckServerStatus(jsonText) != null) {
                    Intent intent = new Intent();
                    intent.putExtra("isdelete", true);
                    BackActivity(intent);
                }
            }
        });
    }

    /**
     * First copies the id and name of the selected row at each level from areaArrays into areaIds
     * and areaNames, then sends each level as "id,name", e.g. "11,浙江省" for the default province.
     * If one level's lookup throws, that level and the ones after it keep their earlier values.
     */
    public void btn_save_click(View view) {
        try {
            JSONObject provinceObj = areaArrays[0].getJSONObject(provinceSpinner.getSelectedItemPosition());
            areaIds[0] = provinceObj.getString("id");
            areaNames[0] = provinceObj.getString("name");

            JSONObject cityObj = areaArrays[1].getJSONObject(citySpinner.getSelectedItemPosition());
            areaIds[1] = cityObj.getString("id");
            areaNames[1] = cityObj.getString("name");

            JSONObject distObj = areaArrays[2].getJSONObject(distSpinner.getSelectedItemPosition());
            areaIds[2] = distObj.getString("id");
            areaNames[2] = distObj.getString("name");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Without the update extra this is a new address; the modify branch differs only by also
        // sending addr_id.
        if (GetIntentData("update") == null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("contname", nameText.getText().toString());
            params.put("mobile", mobileText.getText().toString());
            params.put("province", areaIds[0] + "," + areaNames[0]);
            params.put("city", areaIds[1] + "," + areaNames[1]);
            params.put("dist", areaIds[2] + "," + areaNames[2]);
            params.put("address", addressText.getText().toString());
            params.put("postalcode", zipText.getText().toString());
            params.put("isdeliver", isDeliverCheck.getTag().toString());

            Default.PostServerInfo("m_user_insert_address", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonText) {
                    if (Default.CheckServerStatus(jsonText) != null) {
                        BackActivity();
                    }
                }
            });
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("addr_id", addressId);
            params.put("contname", nameText.getText().toString());
            params.put("mobile", mobileText.getText().toString());
            params.put("province", areaIds[0] + "," + areaNames[0]);
            params.put("city", areaIds[1] + "," + areaNames[1]);
            params.put("dist", areaIds[2] + "," + areaNames[2]);
            params.put("address", addressText.getText().toString());
            params.put("postalcode", zipText.getText().toString());
            params.put("isdeliver", isDeliverCheck.getTag().toString());

            Default.PostServerInfo("m_user_modify_address", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonText) {
                    if (Default.CheckServerStatus(jsonText) != null) {
                        BackActivity();
                    }
                }
            });
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Reads the level from the spinner's tag, so each spinner's tag must be its level as a number
     * (0, 1 or 2). During the initial pass it first moves the spinner to the preselected row, so
     * that loadArea(level + 1) reads that row's id as upid.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {

        int level = Integer.parseInt(parent.getTag().toString());
        if (initialLoad) {
            if (level == 0) {
                provinceSpinner.setSelection(selectedIndexes[0], true);
            } else if (level == 1) {
                citySpinner.setSelection(selectedIndexes[1], true);
            } else if (level == 2) {
                distSpinner.setSelection(selectedIndexes[2], true);
            }
        }
        loadArea(level + 1);
    }
}
