/*
 * Shows a product's specifications as one list with a category heading above the first row of each
 * category. The caller must fill the static specificationArrayList before this screen starts;
 * setup sends the user back to main when it is null. setup sorts the list with SortBasedOnName,
 * then scans it once and records, in the parallel lists section and index, each distinct category
 * name and the sorted position where it first appears. The adapter reads the same static list and
 * checks index to decide which rows show a heading. onDestroy clears the static list, so every
 * launch needs a new list.
 */
package nl.telvavo.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.Specification;
import nl.telvavo.android.utilities.SortBasedOnName;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class ProductSpecificationActivity extends BaseActivity {

    private SpecificationAdapter specificationAdapter;
    private ListView listView;
    /**
     * Shared through a static field: read by setup and by the adapter, and set to null in
     * onDestroy.
     */
    public static ArrayList<Specification> specificationArrayList;
    /**
     * Distinct category names in order of first appearance; entry i pairs with index entry i.
     */
    private ArrayList<String> section = new ArrayList<String>();
    /**
     * Sorted-list position of the first row of each category in section; the adapter matches row
     * positions against it.
     */
    private ArrayList<Integer> index = new ArrayList<Integer>();
    /**
     * Scan cursor for setup; it starts at 0, so the first row always opens a section.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_specification);
        header(getIntent().getStringExtra("title"));
        footer(getIntent().getIntExtra("from", 3));
        isfinish = true;
        findviewbyid();
        setup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        specificationArrayList = null;
    }

    @Override
    public void onTaskComplete(Boolean result) {

    }

    private void findviewbyid() {
        listView = (ListView) findViewById(R.id.product_specification_lv_item);
    }

    private void setup() {
        if (specificationArrayList == null)
            GoBackToMain();
        else {
            // Sorting comes first so the positions recorded below match the order the adapter
            // displays.
            Collections.sort(specificationArrayList, new SortBasedOnName(new Specification()));
            // Remember the first position of every category so a section header can be shown there
            section.add(specificationArrayList.get(0).getSpecificationCategories().getName());
            index.add(count);
            // Starts at the second row, because the first row was recorded just above.
            for (count++; count < specificationArrayList.size(); count++) {
                // Each row's category is compared with every known name; a match ends the check,
                // and reaching the last name without a match appends the category and the row. For
                // categories A, A, B, A this gives section [A, B] and index [0, 2].
                for (int i = 0; i < section.size(); i++) {
                    if (section.get(i).equals(specificationArrayList.get(count).getSpecificationCategories().getName())) {
                        break;
                    } else {
                        if (i == section.size() - 1) {
                            section.add(specificationArrayList.get(count).getSpecificationCategories().getName());
                            index.add(count);
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            }
            specificationAdapter = new SpecificationAdapter();
            listView.setAdapter(specificationAdapter);
        }
    }

    private class SpecificationAdapter extends BaseAdapter {
        public SpecificationAdapter() {
        }

        @Override
        public int getCount() {
            return specificationArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so the section heading
            // made visible below cannot carry over into another row.
            View vi = getLayoutInflater().inflate(R.layout.product_specification_lv_item, parent, false);
            TextView name_tv = (TextView) vi.findViewById(R.id.product_specification_lv_item_tv_left);
            TextView value_tv = (TextView) vi.findViewById(R.id.product_specification_lv_item_tv_right);
            ImageView iv = (ImageView) vi.findViewById(R.id.product_specification_lv_item_iv_present);
            name_tv.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
            value_tv.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
            name_tv.setText(specificationArrayList.get(position).getName());
            // "Y" shows the icon with the layout's own image. "N" shows it with the absent
            // drawable. Any other value is shown as text.
            if (specificationArrayList.get(position).getValue().equals("Y"))
                iv.setVisibility(View.VISIBLE);
            else if (specificationArrayList.get(position).getValue().equals("N")) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.ic_specification_absent);
            } else {
                // A unit of "-" means the value is shown alone. Otherwise a space and the unit are
                // appended, so value "12" with unit "kg" gives "12 kg", and an empty unit leaves
                // "12 " with its trailing space.
                if (specificationArrayList.get(position).getUnitofmeasure().equals("-"))
                    value_tv.setText(specificationArrayList.get(position).getValue());
                else {
                    String value = specificationArrayList.get(position).getValue() + " ";
                    if (!Utils.isEmptyString(specificationArrayList.get(position).getUnitofmeasure()))
                        value = value + specificationArrayList.get(position).getUnitofmeasure();
                    value_tv.setText(value);
                }
            }
            // A linear search of index; the row gets a bold heading with its category name only
            // when it is the first row of that category.
            for (int i = 0; i < index.size(); i++) {
                if (index.get(i) == position) {
                    LinearLayout section_ll = (LinearLayout) vi.findViewById(R.id.product_specification_lv_item_ll_section);
                    section_ll.setVisibility(View.VISIBLE);
                    TextView section_tv = (TextView) vi.findViewById(R.id.product_specification_lv_item_tv_section);
                    section_tv.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
                    section_tv.setText(specificationArrayList.get(position).getSpecificationCategories().getName());
                    break;
                }
            }
            return vi;
        }
    }
}
