/*
 * Builds an ElementInfo for a view that has both an element id and scroll info, and returns null
 * otherwise. On success it also pushes the view's element chain onto ElementStack and records the
 * scroll view through ElementUtils, so shared state changes as a side effect. Each of the three
 * report flags comes from the view's own policy, or from the configuration default when the view
 * has none. A flag is on unless that policy is REPORT_NONE.
 */
package app.melbevel;

import android.text.TextUtils;
import android.view.View;

import com.tencent.qqlive.module.videoreport.inner.VideoReportInner;

import app.scroll.ScrollInfo;
import app.scroll.ScrollUtils;

import app.element.ElementStack;
import app.element.ElementUtils;

public final class ElementInfoBuilder {
    public static ElementInfo create(View view) {
        // Both early returns happen before ElementStack or ElementUtils is touched, so a null
        // result leaves no shared state behind.
        String elementId = ElementUtils.getElementId(view);
        if (TextUtils.isEmpty(elementId)) {
            return null;
        }
        ScrollInfo scrollInfo = ScrollUtils.getScrollInfo(view);
        if (scrollInfo == null) {
            return null;
        }
        ElementInfo elementInfo = new ElementInfo(view);
        elementInfo.elementId = elementId;

        ElementStack.push(ElementUtils.getElementChain(view, false));
        ElementUtils.setScrollView(scrollInfo.viewRef.get());

        // 解析点击事件上报策略
        ReportPolicies.ClickPolicy policy = VideoReportInner.getInstance().getElementClickPolicy(view);
        // A null policy means the view sets none, so the configuration default decides.
        if (policy == null) {
            policy = VideoReportInner.getInstance().getConfiguration().〇o〇0O〇0O;
        }
        // Example: if the view has no policy and the configuration default is REPORT_NONE,
        // clickReportEnabled is false; any other policy value enables it.
        elementInfo.clickReportEnabled = (policy != ReportPolicies.ClickPolicy.REPORT_NONE);

        // 解析曝光事件上报策略
        ReportPolicies.ExposePolicy exposePolicy = VideoReportInner.getInstance().getElementExposePolicy(view);
        if (exposePolicy == null) {
            exposePolicy = VideoReportInner.getInstance().getConfiguration().〇〇;
        }
        elementInfo.exposeReportEnabled = (exposePolicy != ReportPolicies.ExposePolicy.REPORT_NONE);

        // 解析结束曝光事件上报策略
        ReportPolicies.EndExposePolicy endExposePolicy = VideoReportInner.getInstance().getElementEndExposePolicy(view);
        if (endExposePolicy == null) {
            endExposePolicy = VideoReportInner.getInstance().getConfiguration().〇00oOOo;
        }
        elementInfo.endExposeReportEnabled = (endExposePolicy != ReportPolicies.EndExposePolicy.REPORT_NONE);

        view.hasOnClickListeners();

        return elementInfo;
    }
}
