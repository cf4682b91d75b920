/*
 * RecyclerView adapter that lists test cases, each row a status icon beside the case text.
 * submitData() optionally filters the list and hands a new list to ListAdapter, which diffs it
 * against the current one with the supplied callback and updates the changed rows.
 * onBindViewHolder() maps each status string to an icon and tint, and a row click passes the
 * clicked item to the ItemClickListener.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TestCaseAdapter extends ListAdapter<TestCaseWithStatus, TestCaseAdapter.ViewHolder> {

    private Context context;
    /**
     * Public and also set through setItemClick; it is read at click time, so replacing it affects
     * rows that are already bound.
     */
    public ItemClickListener itemClick;

    public void setItemClick(ItemClickListener itemClick){
        this.itemClick = itemClick;
    }

    /**
     * The DiffUtil callback decides which rows ListAdapter treats as the same item, or as
     * unchanged, when a new list is submitted.
     */
    protected TestCaseAdapter(Context context, @NonNull DiffUtil.ItemCallback<TestCaseWithStatus> diffCallback) {
        super(diffCallback);
        this.context = context;
    }

    /**
     * Always passes a freshly built list, so ListAdapter, which ignores a resubmission of the very
     * same list instance, still diffs it.
     */
    public void submitData(boolean onlyUnComplete, List<TestCaseWithStatus> list ){
        List<TestCaseWithStatus> datas = filterList(onlyUnComplete, list);
        submitList(datas);
    }

    /**
     * With onlyUnComplete set, keeps only NOT_RECORD and RECORDING cases in their original order;
     * otherwise it copies every entry. Example: statuses [RECORDED, NOT_RECORD,
     * RECORDING_BY_OTHER, RECORDING] with true give [NOT_RECORD, RECORDING]. An empty input gives
     * an empty list.
     */
    private List<TestCaseWithStatus> filterList(boolean onlyUnComplete, List<TestCaseWithStatus> list){
        List<TestCaseWithStatus> mList = new ArrayList<>();
        for(int i = 0;i < list.size(); i++){
            if(onlyUnComplete){
                if(list.get(i).status.equals(TestCaseWithStatus.NOT_RECORD)|| list.get(i).status.equals(TestCaseWithStatus.RECORDING)){
                    mList.add(list.get(i));
                }
            }else{
                mList.add(list.get(i));
            }
        }

        return mList;
    }

    /**
     * Every row uses the same TestCaseItem view, so the view type argument is ignored.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        return new ViewHolder(new TestCaseItem(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        TestCaseWithStatus testCaseWithStatus = this.getItem(i);


        // Each known status picks an icon and a tint. An unknown status falls to default and
        // leaves whatever icon and tint the reused row had from an earlier binding.
        switch (testCaseWithStatus.status) {
            case "NOT_RECORD":
                ((TestCaseItem)viewHolder.itemView).statusIcon.setImageResource(R.drawable.precise_test_not_start);
                ImageViewCompat.setImageTintList(((TestCaseItem)viewHolder.itemView).statusIcon, ColorStateList.valueOf(Color.rgb(235,119,52)));
                break;
            case "RECORDING_BY_OTHER":
                ((TestCaseItem)viewHolder.itemView).statusIcon.setImageResource(R.drawable.precise_test_record);
                // Recording by someone else shares the recording icon, so only the tint tells it
                // apart from RECORDING.
                ImageViewCompat.setImageTintList(((TestCaseItem)viewHolder.itemView).statusIcon, ColorStateList.valueOf(0x2FFF0000));
                break;
            case "RECORDING":
                ((TestCaseItem)viewHolder.itemView).statusIcon.setImageResource(R.drawable.precise_test_record);
                ImageViewCompat.setImageTintList(((TestCaseItem)viewHolder.itemView).statusIcon, ColorStateList.valueOf(Color.RED));
                break;
            case "PUBLISHING":
                ((TestCaseItem)viewHolder.itemView).statusIcon.setImageResource(R.drawable.precise_test_upload);
                ImageViewCompat.setImageTintList(((TestCaseItem)viewHolder.itemView).statusIcon, ColorStateList.valueOf(Color.BLUE));
                break;
            case "RECORDED":
                ((TestCaseItem)viewHolder.itemView).statusIcon.setImageResource(R.drawable.precise_test_end);
                ImageViewCompat.setImageTintList(((TestCaseItem)viewHolder.itemView).statusIcon, ColorStateList.valueOf(Color.GREEN));
                break;
            default:
                break;
        }
        ((TestCaseItem)viewHolder.itemView).text.setText(testCaseWithStatus.testCase.caseText.toString());

        // The listener reports the adapter's current item at the row's position, so a row that a
        // reload left unbound reports the new item, not the one it was bound with.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClick != null){
                    itemClick.click(getItem(viewHolder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    protected TestCaseWithStatus getItem(int i) {
        return super.getItem(i);
    }

    /**
     * Accepts only a TestCaseItem, which is what lets onBindViewHolder cast itemView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull TestCaseItem itemView) {
            super(itemView);
        }
    }


    /**
     * Inner class, so its dp conversions use the adapter's context field. It builds a horizontal
     * row with 4dp padding on every side.
     */
    public class TestCaseItem extends LinearLayout {
        public ImageView statusIcon;
        public TextView text;

        public TestCaseItem(Context context) {
            super(context);
            initView();
        }

        public void initView(){
            setPadding(
                    DisplayUtil.dp2px(context, 4),
                    DisplayUtil.dp2px(context, 4),
                    DisplayUtil.dp2px(context, 4),
                    DisplayUtil.dp2px(context, 4));
            // RecyclerView params make each row span the full width of the list.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            setOrientation(LinearLayout.HORIZONTAL);
            setLayoutParams(layoutParams);
            // Resolves the theme's selectableItemBackground so a row shows pressed feedback; the
            // getDrawable overload that takes a theme exists only from API 21.
            TypedValue typedValue = new TypedValue();
            this.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackground(this.getContext().getResources().getDrawable(typedValue.resourceId, this.getContext().getTheme()));
            } else {
                setBackground(this.getContext().getResources().getDrawable(typedValue.resourceId));
            }

            statusIcon = new AppCompatImageView(getContext());
            // Fixed 48dp square icon, centred, with 8dp between it and the text.
            LinearLayout.LayoutParams lp1 = new LayoutParams(DisplayUtil.dip2px(context, 48.0F), DisplayUtil.dip2px(context, 48.0F));
            lp1.rightMargin = DisplayUtil.dp2px(getContext(), 8);
            lp1.gravity = Gravity.CENTER;
            statusIcon.setLayoutParams(lp1);
            this.addView(statusIcon);

            text = new AppCompatTextView(getContext());
            // MATCH_PARENT in a horizontal row gives the text the width left over after the icon.
            LinearLayout.LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.CENTER;
            text.setLayoutParams(lp2);
            this.addView(text);
        }
    }

    /**
     * Receives the item found at the clicked row's current adapter position.
     */
    public interface ItemClickListener{
        void click(TestCaseWithStatus item);
    }
}
