/*
 * Turns attachment-field values into lists of attachment maps for REST output, and rebuilds such
 * fields from flat query rows. For a loaded record, formatValue reads the entry collection and
 * formatValue0 walks its entries. formatValue0 passes each entry's fbasedataid object to
 * packageAttMap, which first calls getAttObjs for url, status, creator and description, then adds
 * or replaces the remaining keys. formatValue(Row) instead loads one bd_attachment record by the
 * row's value and packs it the same way. copyValue goes the other way: it adds one collection
 * entry to the target per kept source row and builds each entry's attachment object from that row.
 */
package kd.bos.nocode.restapi.handle.prop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.handle.AbstractPropertyHandle;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * @explain 复杂表单-附件类型
 */

public class AttachmentPropHandle extends AbstractPropertyHandle<NoCodeAttachmentProp> {

    private static final Log logger = LogFactory.getLog(AttachmentPropHandle.class);

    private static final String ATT_STATUS = "status";
    private static final String ATT_URL = "url";
    private static final String ATT_PREVIEW_URL = "previewurl";
    private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_DESCRIPTION = "description";

    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_SUCCESS = "success";
    private static final String ATT_ERROR = "error";
    private static final String ATT_CANCEL = "canceled";

    /**
     * Stored status codes A to D, which getAttObjs maps to the four words above in the same order;
     * any other code leaves status out of the map.
     */
    private static final String ATT_UPLOADING_STATUS = "A";
    private static final String ATT_SUCCESS_STATUS = "B";
    private static final String ATT_ERROR_STATUS = "C";
    private static final String ATT_CANCEL_STATUS = "D";
    /**
     * Only attachments whose tempfile value equals this get url and previewurl entries in
     * getAttObjs.
     */
    private static final int ATT_OFFICIAL = 1;
    private static final String DOWNLOAD_DO = "download.do";
    private static final String PREVIEW_DO = "preview.do";
    private static final String ATT_ENTITYID = "bd_attachment";

    public AttachmentPropHandle(NoCodeAttachmentProp prop) {
        super(prop);
    }

    /**
     * Fills map with url, preview url, readable status, creator and description for one
     * attachment; packageAttMap later replaces description, and replaces creator when one is set.
     */
    private void getAttObjs(DynamicObject attObj, HashMap<String, Object> map) {
        String path = attObj.getString(ATT_URL);
        // Keeps only the path parameter, decoded after any later query parameters are dropped. For
        // example, "x?path=a%2Fb.txt&k=1" becomes "a/b.txt". A url without "path=" is used as it
        // stands.
        if (path.contains("path=")) {
            // 文件附件 path + 文件id
            path = StringUtils.substringAfter(path, "path=");
            if (path.contains("&")) {
                path = StringUtils.substringBefore(path, "&");
            }
            path = URLDecoder.decode(path);
        }
        // Temporary files (any tempfile value other than 1) get no url keys at all.
        int tempfile = attObj.getInt(ATT_TEMPFILE);
        if (tempfile == ATT_OFFICIAL) {
            String url;
            try {
                // The decoded path is encoded again as a single value, so slashes are escaped too:
                // "a/b.txt" becomes "a%2Fb.txt" before the full url is built.
                url = URLEncoder.encode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.warn(e);
                throw new RestApiException(e, RestApiErrorCode.HTTP_INTERNAL_ERROR, ResManager.loadKDString("URL编码失败%s", "AttachmentPropHandle_0", "bos-nocode-format", e.getMessage()));
            }
            String attUrl = UrlService.getAttachmentFullUrl(url);
            map.put(ATT_URL, attUrl);
            // The preview link is the download link with "download.do" replaced by "preview.do";
            // if the full url lacks "download.do" the two are equal.
            map.put(ATT_PREVIEW_URL, attUrl.replace(DOWNLOAD_DO, PREVIEW_DO));
        }
        if (ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))) {
            map.put(ATT_STATUS, ATT_SUCCESS);
        } else if (ATT_UPLOADING_STATUS.equals(attObj.get(ATT_STATUS))) {
            map.put(ATT_STATUS, ATT_UPLOADING);
        } else if (ATT_ERROR_STATUS.equals(attObj.get(ATT_STATUS))) {
            map.put(ATT_STATUS, ATT_ERROR);
        } else if (ATT_CANCEL_STATUS.equals(attObj.get(ATT_STATUS))) {
            map.put(ATT_STATUS, ATT_CANCEL);
        }
        // With no creator the entry still gets an empty LocaleString, so the key is always
        // present.
        DynamicObject userinfo = attObj.getDynamicObject(ATT_CREATOR);
        if (userinfo != null) {
            map.put(ATT_CREATOR, userinfo.getLocaleString("name"));
        } else {
            map.put(ATT_CREATOR, new LocaleString(""));
        }
        map.put(ATT_DESCRIPTION, attObj.getLocaleString(ATT_DESCRIPTION) != null ? attObj.getLocaleString(ATT_DESCRIPTION) : new LocaleString(""));
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        // sourceList holds flat query rows, so one attachment can appear on several rows.
        super.checkNull(sourceList, target);
        String currFullPropName = getCurrFullPropName();
        // Rows are kept only when DataUtil.l gives a value above zero for both the field and its
        // fbasedataid path; distinctByProp gets as key the two values joined as strings.
        List<DynamicObject> srcList = distinctByProp(sourceList,
                it -> DataUtil.l(it.get(currFullPropName)) > 0 && DataUtil.l(it.getString(currFullPropName + "." + "fbasedataid")) > 0,
                it -> it.getString(currFullPropName) + it.getString(currFullPropName + "." + "fbasedataid")
        );
        if (CollectionUtil.isEmpty(srcList)) {
            return;
        }
        DynamicObjectCollection value = target.getDynamicObjectCollection(prop);
        for (DynamicObject src : srcList) {
            DynamicObject addNew = value.addNew();
            // The entry's pk is copied only when the field itself was selected; otherwise the
            // entry carries just its attachment object.
            if (select.contains(currFullPropName)) {
                if (prop != null) {
                    addNew.set("fpkid", src.get(currFullPropName));
                } else {
                    addNew.set("pkid", src.get(currFullPropName));
                }
            }
            // 处理子属性为基础资料的情况
            DynamicProperty fbasedataidProp = addNew.getDynamicObjectType().getProperty("fbasedataid");
            if (fbasedataidProp == null) {
                continue;
            }
            // The cast requires fbasedataid to be a BasedataProp; its base entity decides which
            // entity type the row is loaded into.
            String entityId = ((BasedataProp) fbasedataidProp).getBaseEntityId();
            // Only the current row is used, read through the field's fbasedataid path and filtered
            // by select.
            DynamicObject obj = QueryApiFormatUtil.queryObjToLoadObj(Collections.singletonList(src), EntityMetadataCache.getDataEntityType(entityId), select, currFullPropName + "." + "fbasedataid");
            addNew.set(fbasedataidProp, obj);
        }
        target.set(prop, value);
    }

    @Override
    public Object formatValue(DynamicObject source) {
        // Any failure, including a value that is not a DynamicObjectCollection, is logged at debug
        // level and yields an empty list instead of an error.
        try {
            DynamicObjectCollection sources = (DynamicObjectCollection) prop.getValue(source);
            return formatValue0(sources);
        } catch (Exception e) {
            logger.debug("附件赋值异常", e);
            return new ArrayList<>(0);
        }
    }

    @Override
    public List<Object> formatValue(List<Object> sourceValueList) {
        // Every element must be a DynamicObjectCollection; each yields a list of maps, or null for
        // a null element.
        return sourceValueList.stream()
                .map(e -> formatValue0((DynamicObjectCollection) e)
                ).collect(Collectors.toList());
    }

    /**
     * A null collection yields null rather than an empty list; entries whose attachment is null
     * give an empty map and are left out.
     */
    private Object formatValue0(DynamicObjectCollection sources) {
        List<Map<String, Object>> list = null;
        if (sources != null) {
            list = new ArrayList<>();
            for (DynamicObject obj : sources) {
                // 获取附件相关信息
                DynamicObject attachment = (DynamicObject) obj.get("fbasedataid");
                Map<String, Object> attMap = packageAttMap(attachment);
                if (!attMap.isEmpty()) {
                    list.add(attMap);
                }
            }
        }
        return list;
    }

    /**
     * A null attachment gives an immutable empty map, which callers test with isEmpty to skip or
     * fall back.
     */
    private Map<String, Object> packageAttMap(DynamicObject attachment) {
        if (attachment == null) {
            return Collections.emptyMap();
        }
        HashMap<String, Object> attMap = new HashMap<>();

        // 获取url信息
        getAttObjs(attachment, attMap);

        // 获取创建时间
        attMap.put("createtime", attachment.getDate("createtime").getTime());

        // 获取备注
        attMap.put(ATT_DESCRIPTION, attachment.getLocaleString(ATT_DESCRIPTION).getLocaleValue());

        DynamicObject creator = attachment.getDynamicObject(ATT_CREATOR);
        if (creator != null) {
            // Replaces the LocaleString creator from getAttObjs with the plain name; without a
            // creator that LocaleString stays.
            attMap.put(ATT_CREATOR, creator.getString("name"));
        }

        // 获取文件名称
        attMap.put("name", attachment.getLocaleString("name").getLocaleValue());

        // 获取文件来源
        attMap.put("filesource", attachment.get("filesource"));

        // 当前语言下名称为空时，取其他语言的名称
        ILocaleString fileName = (ILocaleString) attachment.get("name");
        // If the name is blank in the current language, the first stored value of any language is
        // copied under the current language key so getLocaleValue returns it; for example a name
        // kept only in English as "a.pdf" is shown as "a.pdf".
        if (fileName != null && StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
            ILocaleString newString = new LocaleString();
            Iterator<String> iterator = fileName.values().iterator();
            if (iterator.hasNext()) {
                newString.put(Lang.get().toString(), iterator.next());
                attMap.put("name", newString.getLocaleValue());
            }
        }

        // 获取文件类型
        String type = String.valueOf(attachment.get("type"));
        attMap.put("type", type);
        attMap.put("size", attachment.get("size"));
        attMap.put("visible", "1111");

        // 临时文件标志
        attMap.put(ATT_TEMPFILE, attachment.get(ATT_TEMPFILE));

        attMap.put("uid", attachment.get("uid"));
        // 附件dy Pk
        attMap.put("attPkId", attachment.getPkValue());
        return attMap;
    }

    @Override
    public Object formatValue(Row source) {
        // The row value from the parent is treated as a bd_attachment primary key; when no record
        // loads, packageAttMap returns an empty map and the raw value is returned unchanged.
        Object oValue = super.formatValue(source);
        if (oValue != null) {
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle(oValue, ATT_ENTITYID);
            Map<String, Object> attMap = packageAttMap(attachment);
            if (!attMap.isEmpty()) {
                return attMap;
            }
        }
        return oValue;
    }
}
