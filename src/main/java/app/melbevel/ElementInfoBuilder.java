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
        Ou3007u3007u3007o.O8u3007oO8u300788_2 policy = VideoReportInner.getInstance().getElementClickPolicy(view);
        if (policy == null) {
            policy = VideoReportInner.getInstance().getConfiguration().〇o〇0O〇0O;
        }
        elementInfo.clickReportEnabled = (policy != Ou3007u3007u3007o.O8u3007oO8u300788_2.REPORT_NONE);

        // 解析曝光事件上报策略
        Ou3007u3007u3007o.u3007O8_2 exposePolicy = VideoReportInner.getInstance().getElementExposePolicy(view);
        if (exposePolicy == null) {
            exposePolicy = VideoReportInner.getInstance().getConfiguration().〇〇;
        }
        elementInfo.exposeReportEnabled = (exposePolicy != Ou3007u3007u3007o.u3007O8_2.REPORT_NONE);

        // 解析结束曝光事件上报策略
        Ou3007u3007u3007o.u3007Ooo_2 endExposePolicy = VideoReportInner.getInstance().getElementEndExposePolicy(view);
        if (endExposePolicy == null) {
            endExposePolicy = VideoReportInner.getInstance().getConfiguration().〇00oOOo;
        }
        elementInfo.endExposeReportEnabled = (endExposePolicy != Ou3007u3007u3007o.u3007Ooo_2.REPORT_NONE);

        view.hasOnClickListeners();

        return elementInfo;
    }
}
