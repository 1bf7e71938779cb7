/*
 * Fills in a Bundle according to a string key, to pass page-context parameters between an H5 page
 * and native tracking state. Two keys write into the shared PageSession singleton: one replaces
 * its parameter map and stop type, the other merges click parameters into that map. The third
 * reads that state back and, when PageSession has no parameters, builds them from the current page
 * in SessionRegistry and PageStore. It then writes them to the Bundle as a serialized string. The
 * H5 page-parameters key should be handled before the click key, because a click merge needs the
 * stored map and its matching "pgid".
 */
package app.event;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.bundle.BundleHandler;

import app.scroll.PageRef;
import app.scroll.PageStore;
import app.scroll.PageTracker;
import app.scroll.SessionRegistry;
import app.scroll.PageRecord;

import Logs.Log2;

import app.session.PageSession;

import app.pageinfo.PageIds;
import app.pageinfo.PageInfo;

import app.json.JsonMapConverter;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public final class EventBundleHandler implements BundleHandler {

    @Override
    public final Bundle handle(String key, Bundle bundle) {
        // Never null: a null input bundle is replaced by an empty one, which is then filled in and
        // returned.
        Bundle result;
        if (bundle != null) {
            result = bundle;
        } else {
            result = new Bundle();
        }
        // A null key returns the bundle unchanged; so does an unknown key, since no switch case
        // matches it.
        if (key == null) {
            return result;
        }
        switch (key) {
            case "key_arg_h5_params": {
                String paramString = result.getString("dt_cro_ref_pg");
                final Map<String, Object> map = JsonMapConverter.parse(paramString);
                // getInt gives 0 when "dt_pgcrostp" is absent.
                int stopType = result.getInt("dt_pgcrostp");
                PageSession session = PageSession.Holder.instance;
                // Replaces any earlier session map outright instead of merging into it.
                session.params = map;
                session.stopType = stopType;
            }
            break;
            case "key_arg_h5_clc_params": {
                String elePath = result.getString("last_clck_ele");
                final Map<String, Object> clickParams = JsonMapConverter.parse(elePath);
                String pageId = result.getString("pgid");
                PageSession session = PageSession.Holder.instance;
                // Click parameters are merged only when the bundle's "pgid" equals the stored
                // map's "pgid"; if there is no stored map or the ids differ, they are dropped.
                if (session.params != null && pageId != null && pageId.equals(session.params.get("pgid"))) {
                    // putAll overwrites keys already in the session map with the click values.
                    session.params.putAll(clickParams);
                }
            }
            break;
            case "key_arg_native_params": {
                final Map<String, Object> map = new HashMap<>();
                PageSession session = PageSession.Holder.instance;
                // When session parameters already exist, nothing is added, so an empty map is
                // serialized below.
                Map<String, Object> params = session.params;
                if (params == null) {
                    PageRef info = SessionRegistry.Holder.instance.current;
                    // With no current page, or no PageStore record for its id, map stays empty;
                    // only the missing record is logged.
                    if (info != null) {
                        PageRecord record = PageStore.Holder.instance.getPage(info.pageId);
                        if (record != null) {
                            PageInfo pageInfo = record.pageInfo;
                            Map<String, Object> pageMap = new HashMap<>();
                            pageMap.put("pgid", PageIds.getPageId(pageInfo));
                            pageMap.put("pg_path", PageTracker.getPath(pageInfo));
                            // data_src is set to 1 for parameters built on the native side.
                            pageMap.put("data_src", 1);
                            // Called after pgid, pg_path and data_src are put, so anything it adds
                            // goes into the same map that is logged and nested.
                            PageTracker.attach(pageInfo, pageMap);
                            Log2.log("O8\u3007oO8\u300788", new JSONObject(pageMap).toString());
                            map.put("dt_cro_ref_pg", pageMap);
                        } else {
                            Log2.log("O8\u3007oO8\u300788", "page context == null");
                        }
                    }
                }
                // The output key differs from the input keys, so the handler's results never
                // overwrite what was passed in.
                result.putString("key_web_view_cro_params", JsonMapConverter.serialize(map));
            }
            break;
        }
        return result;
    }

}
