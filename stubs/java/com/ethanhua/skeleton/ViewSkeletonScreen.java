// Stand-in for ViewSkeletonScreen (com.ethanhua:skeleton, not served): a placeholder layout takes a view's place until hide().
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewSkeletonScreen {
    private final View view;
    private final View skeleton;

    private ViewSkeletonScreen(View view, int layoutRes) {
        this.view = view;
        skeleton = LayoutInflater.from(view.getContext()).inflate(layoutRes, (ViewGroup) view.getParent(), false);
    }

    public void hide() {
        swap(skeleton, view);
    }

    /** Puts `in` where `out` is, with out's layout params. */
    private static void swap(View out, View in) {
        ViewGroup parent = (ViewGroup) out.getParent();
        if (parent == null) return;
        int index = parent.indexOfChild(out);
        parent.removeView(out);
        parent.addView(in, index, out.getLayoutParams());
    }

    public static class Builder {
        private final View view;
        private int layoutRes;

        Builder(View view) {
            this.view = view;
        }

        public Builder load(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * Swaps in the inflated layout as it is, without the shimmer animation the skeleton
         * library runs over it by default.
         */
        public ViewSkeletonScreen show() {
            ViewSkeletonScreen screen = new ViewSkeletonScreen(view, layoutRes);
            swap(view, screen.skeleton);
            return screen;
        }
    }
}
