/*
 * A RecyclerView ListAdapter that shows each TestPlan as a TestPlanItem row with the plan's name
 * and progress, and forwards row taps to the listener set through setItemClick. The DiffUtil
 * callback is supplied by the caller, so the caller decides when two plans are the same row and
 * when a row's content has changed.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.data.TestPlan;
import com.volcengine.android.smarteye.utils.DisplayUtil;

public class TestPlanAdapter extends ListAdapter<TestPlan, TestPlanAdapter.ViewHolder> {

    private Context context;

    /**
     * Read at tap time rather than bind time, so a listener set after rows are bound still
     * receives clicks; while it is null, taps are ignored.
     */
    public TestPlanAdapter.ItemClickListener itemClick;
    public void setItemClick(ItemClickListener itemClick) {
        this.itemClick = itemClick;
    }

    /**
     * Protected, so only code in this package or a subclass can construct it; TestPlanSelector
     * supplies the diff callback.
     */
    protected TestPlanAdapter(Context context, @NonNull DiffUtil.ItemCallback<TestPlan> diffCallback) {
        super(diffCallback);
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every row is a TestPlanItem; the casts in onBindViewHolder rely on this.
        return new ViewHolder(new TestPlanItem(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Each bind sets a new listener that captures this position's plan, so a recycled row
        // reports the plan it now shows. Example: totalCaseNum 12 and completeNum 5 give the text
        // 共12 条用例，已经完成录制 5条.
        final TestPlan testPlan = getItem(i);
        ((TestPlanItem)viewHolder.itemView).title.setText(testPlan.name);
        ((TestPlanItem)viewHolder.itemView).message.setText("共" + testPlan.totalCaseNum + " 条用例，已经完成录制 " + testPlan.completeNum + "条");
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClick != null){
                    itemClick.click(testPlan);
                }
            }
        });
    }

    @Override
    protected TestPlan getItem(int position) {
        return super.getItem(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Takes a TestPlanItem rather than any View, so every holder's itemView can be cast back.
         */
        public ViewHolder(@NonNull TestPlanAdapter.TestPlanItem itemView) {
            super(itemView);
        }
    }

    public class TestPlanItem extends LinearLayout {

        public TextView title;
        public TextView message;

        public TestPlanItem(Context context) {
            super(context);
            initView();
        }

        /**
         * The selectable background gives rows pressed feedback; the themed getDrawable overload
         * exists only from Lollipop on, hence the branch.
         */
        public void initView(){
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue,true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                setBackground(getContext().getResources().getDrawable(typedValue.resourceId, getContext().getTheme()));
            }else{
                //noinspection deprecation
                setBackground(getContext().getResources().getDrawable(typedValue.resourceId));
            }
            setPadding(DisplayUtil.dp2px(getContext(), 16),DisplayUtil.dp2px(getContext(), 8), DisplayUtil.dp2px(getContext(), 16), DisplayUtil.dp2px(getContext(), 8));
            // RecyclerView.LayoutParams are set up front so the row spans the list width and wraps
            // its two text lines.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            setOrientation(VERTICAL);
            setLayoutParams(layoutParams);

            title = new AppCompatTextView(getContext());
            LinearLayout.LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.topMargin = DisplayUtil.dp2px(getContext(), 8);
            title.setLayoutParams(lp1);
            TextViewCompat.setTextAppearance(title, R.style.TextAppearance_AppCompat_Large);
            addView(title);
            message = new AppCompatTextView(getContext());
            LinearLayout.LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            message.setLayoutParams(lp2);
            TextViewCompat.setTextAppearance(message, R.style.TextAppearance_AppCompat_Medium);
            addView(message);
        }
    }

    public interface ItemClickListener{
        void click(TestPlan t);
    }
}
