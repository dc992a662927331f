/*
 * Manages a tree of UI layers in which each layer owns a root view and a container that shows one
 * registered child at a time. A child is registered under a key and shown by the switch methods,
 * which build it with initViews if needed, add its root view to a ViewAnimator, apply in and out
 * animations and call showNext. The lifecycle calls (resume, pause, hide, release,
 * dispatchVisibility) and key events go depth-first to the child under currentKey before this
 * layer's own hook runs. The childUIs map, currentKey and previousChild are shared by all these
 * paths, and previousChild keeps an animated-out view until the next switch removes it. Switching
 * must run on the main thread, after initViews has created the child container.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import java.util.HashMap;
import java.util.Iterator;

/**
 * UiLayer
 * 本类可以递归管理并维护多个Sub-View
 * 支持切换子View动画,支持View生命周期,支持onKeyEvent事件的分发
 * 仅允许同步的方式地调用接口
 *
 */
public abstract class UiLayer {
	protected Context context = null;
	/**
	 * True while a parent shows this layer; isShown needs it, and it is cleared when the layer is
	 * switched away, replaced or destroyed.
	 */
	private boolean attached = false;
	/**
	 * Created in initViews and set to null in release; while it is null, post and postDelayed
	 * silently drop their Runnable.
	 */
	private Handler handler = null;

    //#########################################################
    //—————————————实例成员变量————————————————————————————————
    //#########################################################
    //临时成员变量
	private UiLayer previousChild = null;
    /**
     * Holds the incoming child only during switchChildUI2 and is reset to null once the switch
     * finishes.
     */
    private UiLayer nextChild = null;
	//View成员变量
    protected ViewGroup rootView = null; //本实例的根View，由createRootView()创建
    /**
     * The outgoing child's root, saved at switch time so its view can still be removed on the next
     * switch after release has set rootView to null.
     */
    protected ViewGroup savedRootView = null;
    /**
     * Supplied by createContainerView and may be null; in that case childContainer stays null and
     * every switch only prints a stack trace.
     */
    private ViewGroup containerView = null;
    private ViewAnimator childContainer = null; //子View的容器，是一个ViewAnimator，或者就是containerView
    //Animation成员变量
    private Animation defaultInAnimation = null;
    /**
     * Used whenever a switch passes a null animation; if a default is also null, that direction
     * changes instantly.
     */
    private Animation defaultOutAnimation = null;
    //子UI的Map Map<key,UiLayer>
    private HashMap<String, UiLayer> childUIs = new HashMap<String, UiLayer>();

    //#########################################################
    //—————————————实例public读变量————————————————————————————————
    //#########################################################
    public boolean initialized = false;
    /**
     * Key of the displayed child; null or "" means no child, and every recursive method checks it
     * before delegating.
     */
    public String currentKey = null;

	/**
	 * 构造
	 * @param init 为true时创建本类将无条件触发initViews()
	 */
	protected UiLayer(Context context, boolean init) {
		this.context = context;
		initialized = false;
		// With init true, the layer builds itself at once and counts as attached, as a top-level
		// layer would; otherwise it is built lazily the first time a parent switches to it, and
		// onVisibilityChanged(false) marks a fresh build.
		if (init) {
			initViews();
			attached = true;
            onVisibilityChanged(false);
		}
	}

    /**
     * Takes animation resource ids; the loaded animations become the defaults for later switches.
     */
    public void loadAnimations(int inAnimation, int outAnimation) {
        defaultInAnimation = AnimationUtils.loadAnimation(context, inAnimation);
        defaultOutAnimation = AnimationUtils.loadAnimation(context, outAnimation);
    }

    /**
     * Empty hooks; resume() and pause() call them after the current child's.
     */
    public void onResume() {}
    public void onPause() {}

    /**
     * 由构造或父UI调用
     */
    private final void initViews() {
        savedRootView = null;
        rootView = createRootView();
        containerView = createContainerView();
        if (containerView != null) {
            // Clears the container so that it holds only views that switches add.
            containerView.removeAllViews();
            if (containerView instanceof ViewAnimator) {
                childContainer = (ViewAnimator)containerView;
            } else {
                // A container that is not a ViewAnimator gets one nested inside it, sized from the
                // container's layout params or -1 by -1 (match parent) when it has none.
                childContainer = new ViewAnimator(context);
                ViewGroup.LayoutParams lp = containerView.getLayoutParams();
                if (lp != null) {
                    containerView.addView(childContainer, new ViewGroup.LayoutParams(lp.width, lp.height));
                } else {
                    containerView.addView(childContainer, new ViewGroup.LayoutParams(-1, -1));
                }
            }
        }
        // Messages with what 0x01 carry a Runnable from post or postDelayed, which is run on this
        // handler's thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 0x01:
                    Runnable r = (Runnable)msg.obj;
                    if (r != null) {
                        r.run();
                    }
                    break;
                }
            }
        };
        // onCreate runs after the views and the handler exist, so subclasses can post from it;
        // initialized turns true only after it returns.
        onCreate();
        initialized = true;
	}

    /**
     * 隐藏并释放所有子UI，清空子View容器
     */
    public void destroy() {
        // Hides and releases every registered child, not only the shown one, but keeps them in the
        // map, so a later switch rebuilds them through initViews. Any exception is swallowed. This
        // layer itself is not released.
        try {
            if (childUIs.size() > 0) {
                Iterator<UiLayer> iterator = childUIs.values().iterator();
                UiLayer child;
                while (iterator.hasNext()) {
                    child = iterator.next();
                    if (child != null && child instanceof UiLayer) {
                        child.attached = false; //强制回收
                        child.hide();
                        child.release();
                    }
                }
            }
            if (childContainer != null) {
                childContainer.removeAllViews();
            }
            currentKey = null;
        } catch (Exception e) {

        }
    }
	
	/**
	 * 只能由父UI调用!!!
	 */
	private final void release() {
		// Depth-first: the shown child is released and its view removed before this layer's
		// onRelease. Other cached children are left as they are.
		if (currentKey != null && !currentKey.equals("")) {
            UiLayer child = childUIs.get(currentKey);
			if (child != null) {
				child.release();
                if (childContainer != null) {
                    childContainer.removeView(child.getRootView());
                }
			}
		}
        if (handler != null) {
            // Drops pending posted Runnables, so none runs against released views.
            handler.removeMessages(0x01);
            handler = null;
        }
        onRelease();
        try {
            if (childContainer != null) {
                childContainer.removeAllViews();
            }
        } catch (Exception e) {

        }
		// With initialized false, the next switch to this layer calls initViews again.
		initialized = false;
        currentKey = null;
		rootView = null;
        containerView = null;
        childContainer = null;
	}

    /**
     * 只能由父UI调用!!!
     */
    private final void dispatchVisibility(boolean wasInitialized) {
        // The innermost shown layer is notified first, and the same wasInitialized value is passed
        // unchanged down the whole chain.
        if (currentKey != null && !currentKey.equals("")) {
            UiLayer child = childUIs.get(currentKey);
			if (child != null) {
                child.dispatchVisibility(wasInitialized);
            }
        }
        onVisibilityChanged(wasInitialized);
    }

    /**
     * 只能由父UI调用!!!
     */
    private final void hide() {
        // Children are hidden before this layer's onHide, in the same innermost-first order.
        if (currentKey != null && !currentKey.equals("")) {
            UiLayer child = childUIs.get(currentKey);
			if (child != null) {
                child.hide();
            }
        }
        onHide();
    }

	public final void resume() {
		// The shown child chain resumes before this layer's onResume; pause below mirrors this.
		if (currentKey != null && !currentKey.equals("")) {
			UiLayer child = childUIs.get(currentKey);
			if (child != null) {
				child.resume();
			}
		}
        onResume();
	}

    public final void pause() {
        if (currentKey != null && !currentKey.equals("")) {
            UiLayer child = childUIs.get(currentKey);
            if (child != null) {
                child.pause();
            }
        }
        onPause();
    }

	public final boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// The deepest shown child sees the event first; this layer's onKeyEvent runs only if that
		// chain returns false. For example, a child returning true stops the event there.
		if (currentKey != null && !currentKey.equals("")) {
            UiLayer child = childUIs.get(currentKey);
			if (child != null) {
				handled = child.dispatchKeyEvent(event);
			}
		}
        if (handled) {
            return true;
        }
		return onKeyEvent(event);
	}

	public final ViewGroup getRootView() {
		return rootView;
	}

	/**
	 * 注册子UI，key已存在时替换原有的子UI
     */
	public final void registerChild(UiLayer childUI, String key) {
		// Null arguments throw, so childUIs never holds a null key, and childUIs.get(null) on an
		// empty currentKey finds nothing.
		if (childUI == null || key == null) {
			throw new RuntimeException("UI: register failed! childUI or key is null!");
		}
		// A replaced child that is currently shown is hidden and released; any other replaced
		// child is not.
		UiLayer oldChild = childUIs.remove(key);
		if (oldChild != null && oldChild != childUI && key.equals(currentKey)) {
			ViewGroup oldRootView = oldChild.getRootView();
			oldChild.hide();
			oldChild.release();
			oldChild.attached = false;
			if (childContainer != null && oldRootView != null) {
				childContainer.removeView(oldRootView);
			}
			currentKey = null;
		}
		// The new child is neither built nor shown here; that happens on its first switch.
		childUIs.put(key, childUI);
	}

	/**
	 * 必须在UI可用后调用!
     */
    public void switchChild(String key, boolean releaseCurrent) {
        // Null animations make the switch use the defaults from loadAnimations.
        switchChildWithAnimations(key, releaseCurrent, null, null);
    }

    public void switchChildAnimated(String key, boolean releaseCurrent, int inAnimation, int outAnimation) {
        // A resource id of 0 or less loads nothing, so the default animation for that direction
        // applies.
        switchChildWithAnimations(key, releaseCurrent, inAnimation > 0 ? AnimationUtils.loadAnimation(context, inAnimation) : null, outAnimation > 0 ? AnimationUtils.loadAnimation(context, outAnimation) : null);
    }

    public void switchChildAnimatedInsertFirst(String key, boolean releaseCurrent, int inAnimation, int outAnimation, boolean insertFirst) {
        switchChildWithAnimationsInsertFirst(key, releaseCurrent, inAnimation > 0 ? AnimationUtils.loadAnimation(context, inAnimation) : null, outAnimation > 0 ? AnimationUtils.loadAnimation(context, outAnimation) : null, insertFirst);
    }

    /**
     * 必须在UI可用后调用!
     */
    public void switchChildWithAnimations(String key, boolean releaseCurrent, Animation inAnimation, Animation outAnimation) {
        switchChildWithAnimationsInsertFirst(key, releaseCurrent, inAnimation, outAnimation, false);
    }

    public void switchChildWithAnimationsInsertFirst(String key, boolean releaseCurrent, Animation inAnimation, Animation outAnimation, boolean insertFirst) {
        // releaseIfSame is false, so switching to the key already shown does nothing.
        switchChildUI2(key, releaseCurrent, inAnimation, outAnimation, insertFirst, false);
    }

	/**
	 * Returns true only after a successful switch; the null-key, same-key, unknown-key and
	 * missing-container paths all return false.
	 */
	private boolean switchChildUI2(String key, boolean releaseCurrent, Animation inAnim, Animation outAnim, boolean insertFirst, boolean releaseIfSame) {
        boolean wasInitialized = false;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("UI: switchChildUI(...) must be called in main thread.");
		}
		// Without a container, only a stack trace is printed and false is returned.
		if (childContainer == null) {
			(new Exception("UI: mChildUIContainer was null.")).printStackTrace();
		} else {
            //1 null去初始化当前的
            if (key == null) {
                // A null key hides and releases the current child, removes its view and clears
                // currentKey.
                UiLayer child = childUIs.get(currentKey);
                if (child != null) {
                    ViewGroup oldRootView = child.getRootView();
                    child.hide();
                    child.release();
                    child.attached = false;
                    if (oldRootView != null) {
                        childContainer.removeView(oldRootView);
                    }
                }
                currentKey = null;
            } else {
                //2 ((currentKey == null) || (currentKey != null)&&(!currentKey.equals(key)))的时候才执行
                if ((currentKey != null) && currentKey.equals(key) && !releaseIfSame) {
                    //nothing
                } else {
                    // A view left in the container by an earlier animated switch is removed now:
                    // through the child's rootView if it is still built, or through savedRootView
                    // if release already cleared it.
                    if (previousChild != null) {
                        if (previousChild.getRootView() != null) {
                            childContainer.removeView(previousChild.getRootView());
                        } else if (previousChild.savedRootView != null) { //可能之前子控件在进行viewanimotor时被切换了，没来及删除old view
                            childContainer.removeView(previousChild.savedRootView);
                            previousChild.savedRootView = null;
                        }
                        previousChild = null;
                    }

                    // The outgoing child is remembered, and its root is saved before a release can
                    // set it to null.
                    if (currentKey != null && !currentKey.equals(key)) {
                        previousChild = childUIs.get(currentKey);
                        previousChild.savedRootView = previousChild.getRootView(); //保存旧的根View
                    }
                    // An unregistered key gives null: the displayed child stays, previousChild is
                    // forgotten and false is returned.
                    nextChild = childUIs.get(key);

                    if (nextChild != null) {
                        // True when the child was already built; it is then passed on as
                        // wasInitialized.
                        wasInitialized = nextChild.isInitialized();
                        if (!wasInitialized) {
                            nextChild.initViews();
                        }
                        // Appending puts the new view after the shown one; for example, [old]
                        // showing index 0 becomes [old, new] and showNext shows index 1. With
                        // insertFirst, the new view goes to index 0 and showNext reaches it by
                        // wrapping past the end.
                        if (insertFirst) {
                            childContainer.addView(nextChild.getRootView(), 0, new ViewGroup.LayoutParams(-1, -1));
                        } else {
                            childContainer.addView(nextChild.getRootView(), childContainer.getChildCount(), new ViewGroup.LayoutParams(-1, -1));
                        }

                        // A null argument falls back to the default; when both are null, the
                        // animator's animation is cleared so the change is immediate.
                        if (inAnim == null) {
                            inAnim = defaultInAnimation;
                        }
                        if (inAnim != null) {
                            childContainer.setInAnimation(inAnim);
                        } else {
                            childContainer.setInAnimation(null);
                        }

                        if (outAnim == null) {
                            outAnim = defaultOutAnimation;
                        }
                        if (outAnim != null) {
                            childContainer.setOutAnimation(outAnim);
                        } else {
                            childContainer.setOutAnimation(null);
                        }

                        // The outgoing child is hidden, and released only if releaseCurrent is
                        // true, before the new child is shown.
                        if (previousChild != null) {
                            previousChild.hide();
                            final ViewGroup oldRootView = previousChild.getRootView();
                            // When releaseCurrent is true, the outgoing child is released;
                            // when false, its views are kept for reuse.
                            if (releaseCurrent) {
                                previousChild.release();
                            }
                            previousChild.attached = false;
                            // With no out animation, the old view is removed at once; with one, it
                            // stays as previousChild so it can animate out, and the next switch
                            // removes it.
                            if (outAnim== null && oldRootView != null) {
                                childContainer.removeView(oldRootView);
                                previousChild.savedRootView = null;
                                previousChild = null;
                            }
                        }
                        // currentKey is updated before the callbacks, so getCurrentChild already
                        // returns the new child inside them.
                        currentKey = key;
                        childContainer.showNext();
                        nextChild.attached = true;
                        // wasInitialized is true when the child's existing views were reused and
                        // false when initViews just built them.
                        nextChild.dispatchVisibility(wasInitialized);
                        nextChild = null;
                        return true;
                    } else {
                        previousChild = null;
                        wasInitialized = false;
                    }
                }
            }
		}
        return wasInitialized;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * 返回值可能为null
     */
	public final UiLayer getCurrentChild() {
		return (currentKey != null) ? childUIs.get(currentKey) : null;
	}
	
	public final boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * 返回本实例是否可见
	 */
	public final boolean isShown() {
		boolean ret = false;
		if (rootView != null) {
			// Visible only when attached and both the root view and its window report VISIBLE.
			ret = (attached && rootView.getVisibility() == View.VISIBLE && rootView.getWindowVisibility() == View.VISIBLE);
		}
		return ret;
	}
	
	public final void post(Runnable r) {
		if (handler != null) {
			// The Runnable runs later on the handler's thread through handleMessage case 0x01.
			handler.sendMessage(handler.obtainMessage(0x01, r));
		}
	}
	
	public final void postDelayed(Runnable r, long delayMillis) {
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(0x01, r), delayMillis);
		}
	}
	
	//-----------------------------------------------------------
    //—————————————函数抽象方法————————————————————————————————
	//-----------------------------------------------------------
    public abstract void onVisibilityChanged(boolean wasInitialized);
    public abstract boolean onKeyEvent(KeyEvent event);
    /**
     * Called from initViews before createContainerView; a layer without children may return null
     * from createContainerView.
     */
    public abstract ViewGroup createRootView();
    public abstract ViewGroup createContainerView();
	public abstract void onCreate();
	public abstract void onRelease();
    public abstract void onHide();
}
