package de.galnora.a7nord.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

import de.galnora.a7nord.util.designbycontract.Precondition;

/**
 * A RecyclerView whose items the user reorders by a long press and a drag. The adapter must be a
 * {@link ReorderAdapter}; the listener hears of every dropped drag.
 */
public class ReorderRecyclerView extends RecyclerView {

    private ReorderFinishedListener reorderFinishedListener;

    public ReorderRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public ReorderRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReorderRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new ItemTouchHelper(new ReorderCallback()).attachToRecyclerView(this);
    }

    public void setReorderFinishedListener(@NonNull ReorderFinishedListener reorderFinishedListener) {
        Precondition.parameterIsNotNull(reorderFinishedListener, "reorderFinishedListener");
        this.reorderFinishedListener = reorderFinishedListener;
    }

    public void removeReorderFinishedListener() {
        this.reorderFinishedListener = null;
    }

    /**
     * Drags in all four directions, as the items lie in a grid; swiping is off.
     */
    private class ReorderCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        /**
         * Moving from position 1 to 4 swaps 1 and 2, 2 and 3, then 3 and 4, so the adapter's list
         * ends in the order the grid shows.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
            final ReorderAdapter<?> adapter = (ReorderAdapter<?>) getAdapter();
            final int from = source.getAdapterPosition();
            final int to = target.getAdapterPosition();
            final int step = from < to ? 1 : -1;
            for (int index = from; index != to; index += step) {
                adapter.swapElements(index, index + step);
            }
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }

        /**
         * Called once the dragged item is dropped and has settled in its place.
         */
        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (reorderFinishedListener != null) {
                reorderFinishedListener.reorderingFinished();
            }
        }
    }

    /**
     * Adapter whose backing list the drag reorders.
     */
    public abstract static class ReorderAdapter<VH extends ViewHolder> extends Adapter<VH> {

        /**
         * Exchanges the elements at the two neighbouring positions of the backing list.
         */
        public abstract void swapElements(int from, int to);
    }

    public interface ReorderFinishedListener {
        void reorderingFinished();
    }
}
