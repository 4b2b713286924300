/*
 * A LinearLayout that wraps a ListView with id mainBody, found after inflation, plus an optional
 * header object. The header supplies the comparator used for sorting and receives the list's
 * adapter. The list only exists after onFinishInflate, so setHeader, setAdapter and getAdapter
 * need inflation to have finished first.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.old.MainHallAdapter;

import java.util.Comparator;

public class SortedTable<T> extends LinearLayout {


    /**
     * Header contract: supplies the sort comparator and accepts the adapter of the list it heads.
     */
    public interface ISortedTable<T>{
        public Comparator<? super T> getHeader();

        public void setAdapter(Adapter adapter);

    }

    ISortedTable<T> header;

    MainHallAdapter adapter;
    ListView listview;

    public SortedTable(Context context) {
        super(context, null);
        header=null;
    }


    public SortedTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        header=null;
    }

    /**
     * h is dereferenced, so it must not be null. The header receives whatever adapter the list has
     * now, so set the list adapter first if the header needs it.
     */
    public void setHeader(ISortedTable<T> h){
        this.header = h;
        header.setAdapter(getAdapter());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listview=(ListView)findViewById(R.id.mainBody);
    }

    public void setAdapter(ListAdapter a){
        this.listview.setAdapter(a);
    }

    public ListAdapter getAdapter(){
        return this.listview.getAdapter();
    }

    public ListView getListView(){
        return this.listview;
    }

    /**
     * Returns null while no header has been set.
     */
    public Comparator<? super T> getComparator(){
        if(header==null)
            return null;
        return header.getHeader();
    }
}
