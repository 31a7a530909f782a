// Stand-in for CommonsWare's cwac-endless EndlessAdapter, with its cwac AdapterWrapper base folded
// in (the library is not served): wraps a ListAdapter and adds a pending row at the end; when that
// row is shown, cacheInBackground() runs off the main thread, then appendCachedData() and a
// refresh run on it. Loading goes on while cacheInBackground() returns true.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private View pendingView = null;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Fetches the next page off the main thread; returns whether more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds what cacheInBackground() fetched to the wrapped adapter, on the main thread. */
    protected abstract void appendCachedData();

    protected View getPendingView(ViewGroup parent) {
        throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
    }

    /** Decides after a failed cacheInBackground() whether to keep appending. */
    protected boolean onException(View pendingView, Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
        return false;
    }

    protected ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position >= wrapped.getCount() ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position >= wrapped.getCount() ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == wrapped.getCount() ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == wrapped.getCount() && keepOnAppending.get()) {
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return pendingView;
        }
        return wrapped.getView(position, convertView, parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean more;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                more = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                keepOnAppending.set(more);
                appendCachedData();
            } else {
                keepOnAppending.set(onException(pendingView, e));
            }
            pendingView = null;
            notifyDataSetChanged();
        }
    }
}
