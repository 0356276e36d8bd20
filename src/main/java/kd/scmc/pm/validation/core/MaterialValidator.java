/*
 * Checks a purchase bill's material entry rows and adds one error message per failing row.
 * validate first builds a single map from material master ID to business-attribute IDs for the
 * whole batch through cacheMaterialSAMap. For each bill that has a bill type, it walks the rows
 * once to run the farm-product and VMI flag checks and to collect IDs for the batched checks.
 * After that pass it runs checkMaterialLineType, then one query for the organisation's permitted
 * purchase materials. On submit or audit, with the custom parameter switched on, it also runs one
 * source-list query and compares each row against it.
 */
package kd.scmc.pm.validation.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.enums.SourceListTypeEnum;

/**
 * <p>物料明细校验器</p>
 *
 * <p>对采购单物料明细进行以下校验：</p>
 *
 * <ol>
 *   <li>若单据类型为"农产品采购订单"，校验物料明细中物料"农产品"字段必须勾选；
 *       若单据业务类型领域为"VMI"，校验物料明细中物料"可VMI"字段必须勾选。</li>
 *   <li>物料明细中所有行的物料，必须在对应组织的物料采购信息F7范围内。</li>
 *   <li>当业务日期≠空，且参数"提交或者审核时检查货源清单控制"=是 且 物料明细物料.供应控制=1 时，
 *       校验货源清单未超出有效期。</li>
 *   <li>物料明细行的行类型与其物料的业务属性需相同。</li>
 * </ol>
 */
public class MaterialValidator extends AbstractValidator {

    /**
     * 校验参数 {@code 提交或者审核时检查货源清单控制} 的变量键
     */
    public static String PARA_ISCHECKSOURCECTRL = "ischecksourcectrl";

    /**
     * Names the org, status, bill type, business type, entry material and line type fields, adding
     * them to the set that the parent class already returns.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("org");
        preparePropertys.add("billstatus");
        preparePropertys.add("billtype");
        preparePropertys.add("biztype");
        preparePropertys.add("material");
        preparePropertys.add("linetype");
        return preparePropertys;
    }

    /**
     * Each failed check calls addMessage with ErrorLevel.Error and the loop carries on. A single
     * bill can therefore collect several messages, each naming its row as a 1-based number.
     */
    @Override
    public void validate() {
        // Holds the raw parameter string from the validation setup. MethodParameterUtil.getValue
        // later reads the ischecksourcectrl key from it, and the source-list steps run only when
        // that value equals "true", ignoring case.
        String customparameter = (String) this.getValidation()
                .get("customparameter");
        // 缓存物料业务属性映射 Map<物料主数据ID, Set<业务属性ID>>
        Map<Long, Set<Object>> materialSAMap = cacheMaterialSAMap();
        // The map above is built once for all bills, so one bulk load serves every bill in this
        // batch.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // This status is compared against the AUDIT and SUBMIT values to decide whether the
            // source-list steps apply.
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            // Used only by the source-list check, where a null business date skips that check for
            // the whole bill.
            Date bizTime = bill.getDate("biztime");

            DynamicObject billType = bill.getDynamicObject("billtype");
            if (billType != null) {

                // 单据类型是否为农产品采购订单
                Boolean isFarm = false;
                // isFarm is true only when the bill type's primary key equals one of these five
                // fixed IDs. The cast expects a Long key, and any other bill type leaves the
                // farm-product check off.
                if (1436815416587466752L == (Long) billType.getPkValue()
                        || 1436821757829877760L == (Long) billType.getPkValue()
                        || 1436826169843421184L == (Long) billType.getPkValue()
                        || 1436822188291274752L == (Long) billType.getPkValue()
                        || 1436823955376715776L == (Long) billType.getPkValue()) {
                    isFarm = true;
                }

                // 业务类型领域为VMI?
                Boolean isVmi = false;
                DynamicObject bizType = bill.getDynamicObject("biztype");
                if (bizType != null) {
                    // BizCategoryHelper.isVMI decides from the business type's ID. A bill with no
                    // business type leaves the VMI check off.
                    isVmi = BizCategoryHelper.isVMI((Long) bizType.getPkValue());
                }

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                if (entrys != null) {
                    // Filled only for rows that take part in source-list control. Its group
                    // counterpart is later extended with ancestor group IDs before the query.
                    List<Long> sourceCtrlmaterialIds = new ArrayList<>(entrys.size());
                    List<Long> sourceCtrlmaterialGroupIds = new ArrayList<>(entrys.size());
                    // 缓存叶子分组ID，用于后续批量查询祖先
                    Set<Long> leafGroupIds = new HashSet<>(entrys.size());
                    // 缓存所有物料ID，用于批量校验F7范围
                    List<Long> allPurMaterialIds = new ArrayList<>(entrys.size());
                    // Single pass over the rows, keeping index i so that messages can report i +
                    // 1. A row whose material or master record is null is skipped by every check
                    // in this pass.
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        DynamicObject material = entry.getDynamicObject("material");
                        if (material != null) {
                            DynamicObject masterMaterial = material.getDynamicObject("masterid");
                            if (masterMaterial != null) {

                                // 物料明细是否包含农产品,包含VMI业务属性时，判断物料是否可VMI。
                                if (isFarm || isVmi) {
                                    // Filters on the master record's own ID, so the reloaded
                                    // object is the same material, now with the flag fields
                                    // present. The load happens only when the farm or VMI check
                                    // applies.
                                    QFilter idFilter = new QFilter("id", "=", masterMaterial.getPkValue());
                                    // The master record is reloaded with number, farmproducts and
                                    // enablevmi only when the bill needs one of these checks, so
                                    // plain bills do not pay for this load.
                                    masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                                            "id,number,farmproducts,enablevmi",
                                            new QFilter[]
                                                    {idFilter});

                                    // 判断是否是农产品
                                    if (isFarm) {
                                        // Example: in a bill of one of the five farm types, if row
                                        // 3 holds a material with farmproducts unchecked, a
                                        // message is added for row 3 carrying that material's
                                        // number.
                                        if (!masterMaterial.getBoolean("farmproducts")) {
                                            addMessage(data,
                                                    String.format(
                                                            ResManager.loadKDString(
                                                                    "物料明细第%1$s行，“单据类型”为“农产品采购订单”，物料编码“%2$s”的农产品不为“是”。",
                                                                    "MaterialValidator_0",
                                                                    "scmc-pm-opplugin", new Object[0]),
                                                            (i + 1),
                                                            masterMaterial.getString("number")),
                                                    ErrorLevel.Error);
                                        }
                                    }

                                    // 判断是否是vmi
                                    if (isVmi) {
                                        // Independent of the farm check. A row can receive both
                                        // messages when the bill is a farm type and its business
                                        // type is VMI.
                                        if (!masterMaterial.getBoolean("enablevmi")) {
                                            addMessage(data,
                                                    String.format(ResManager.loadKDString(
                                                            "物料明细第%1$s行，“业务类型”领域为VMI，"
                                                                    + "物料编码“%2$s”的可VMI不为“是”。",
                                                            "MaterialValidator_1",
                                                            "scmc-pm-opplugin", new Object[0]),
                                                            (i + 1),
                                                            masterMaterial.getString("number")),
                                                    ErrorLevel.Error);
                                        }
                                    }
                                }

                                // Every row with a material and a master adds its material ID
                                // here, whatever the farm or VMI outcome, so the permission check
                                // below covers all such rows.
                                Long materialId = (Long) material.getPkValue();
                                if (materialId != null) {
                                    allPurMaterialIds.add(materialId);
                                }

                                // 检查货源清单
                                if ((StatusEnum.AUDIT.getValue().equals(billStatus)
                                        || StatusEnum.SUBMIT.getValue().equals(billStatus))
                                        && Boolean.TRUE.toString().equalsIgnoreCase(MethodParameterUtil
                                        .getValue(customparameter, PARA_ISCHECKSOURCECTRL))) {
                                    // 收集控制物料
                                    if (material != null && material.getBoolean("isapprovedsupplier")) {
                                        // A row enters source control only when its material's
                                        // isapprovedsupplier flag is set. The material ID goes
                                        // into the query list, and the master's group, if present,
                                        // goes both into the query list and into leafGroupIds for
                                        // the ancestor lookup.
                                        sourceCtrlmaterialIds.add((Long) material.getPkValue());
                                        DynamicObject master = material.getDynamicObject("masterid");
                                        if (master != null) {
                                            DynamicObject group = master.getDynamicObject("group");
                                            if (group != null) {
                                                Long groupId = (Long) group.getPkValue();
                                                sourceCtrlmaterialGroupIds.add(groupId);
                                                // leafGroupIds is a set, so a group shared by
                                                // several rows is looked up once, while
                                                // sourceCtrlmaterialGroupIds may hold that group
                                                // more than once.
                                                leafGroupIds.add(groupId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 校验物料明细行类型与物料业务属性是否相同
                    checkMaterialLineType(data, entrys, materialSAMap);

                    // 批量校验物料是否在F7范围内
                    if (org != null && !allPurMaterialIds.isEmpty()) {
                        // Runs only when the bill has an organisation and at least one row added
                        // an ID. Otherwise no row is reported as out of range.
                        Long orgId = (Long) org.getPkValue();
                        // getBaseDataFilter narrows bd_materialpurchaseinfo to what this
                        // organisation may use, and the in-clause narrows it further to this
                        // bill's IDs. One query therefore answers the check for every row.
                        QFilter orgPermFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo",
                                orgId).and(
                                new QFilter("id", "in", allPurMaterialIds));
                        DynamicObjectCollection permResult = QueryServiceHelper.query(
                                "bd_materialpurchaseinfo",
                                "id", orgPermFilter.toArray());
                        // Any collected ID missing from this set is out of range. Example: if rows
                        // 1 and 2 hold IDs 10 and 20 and the query returns only 10, then only row
                        // 2 is reported.
                        Set<Long> permittedPurMaterialIds = new HashSet<>();
                        if (permResult != null) {
                            for (DynamicObject row : permResult) {
                                Long mid = row.getLong("id");
                                if (mid != null) {
                                    permittedPurMaterialIds.add(mid);
                                }
                            }
                        }
                        // Repeats the same null checks as the collecting pass, so exactly the rows
                        // whose IDs were gathered are tested here.
                        for (int i = 0; i < entrys.size(); i++) {
                            DynamicObject entry = entrys.get(i);
                            DynamicObject material = entry.getDynamicObject("material");
                            if (material != null) {
                                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                                if (masterMaterial != null) {
                                    Long materialId = (Long) material.getPkValue();
                                    if (materialId != null && !permittedPurMaterialIds.contains(materialId)) {
                                        // This message fills {0} and {1} through the argument
                                        // array of loadKDString rather than through String.format.
                                        addMessage(data,
                                                ResManager.loadKDString("物料明细第{0}行"
                                                        + "物料编码：{1}"
                                                        + "不在物料F7范围。",
                                                        "MSBD-D-064318", "scmc-pm-opplugin",
                                                        new Object[]{i + 1,
                                                                masterMaterial.getString("number")
                                                        }),
                                                ErrorLevel.Error);
                                    }
                                }
                            }
                        }
                    }

                    // 提交或审核时检查货源清单控制
                    if ((StatusEnum.AUDIT.getValue().equals(billStatus)
                            || StatusEnum.SUBMIT.getValue().equals(billStatus))
                            && Boolean.TRUE.toString().equalsIgnoreCase(MethodParameterUtil
                            .getValue(customparameter, PARA_ISCHECKSOURCECTRL))) {
                        // MetadataUtils.checkProperty guards the read of supplier. If it fails,
                        // the whole source-list check is skipped.
                        if (MetadataUtils.checkProperty(bill, "supplier")) {
                            DynamicObject supplier = bill.getDynamicObject("supplier");
                            // A missing organisation, supplier or business date, or having no
                            // controlled rows, skips the check, so no row gets a source-control
                            // message in those cases.
                            if (org != null && supplier != null && bizTime != null && entrys != null
                                    && !entrys.isEmpty()
                                    && !sourceCtrlmaterialIds.isEmpty()) {
                                // 校验货源清单
                                // 根据控制物料的控制维度，来判断该物料是否需要进行货源清单的控制。
                                // (1)主营组织、主供应商相同;
                                // (2)供货有效期内:使用单据业务日期;
                                // (3)满足以下任一条件：
                                // ①规则明细为物料:规则明细物料相同;
                                // ②规则明细为物料分组:规则明细物料分组相同;
                                // ③规则明细为物料分组:规则明细物料分组为控制物料的物料分组的祖先分组。
                                // (4)物料明细行的控制物料不存在符合上述逻辑的货源清单，当参数<提交或者审核时检查货源清单控制>为是时，如果不满足上述条件，则物料明细的相应物料行提交或审核失败"物料明细第1行物料明细不满足货源控制。"

                                // ③批量查询所有控制物料分组的祖先分组ID
                                Map<Long, List<Long>> ancestorMap
                                        = MaterialHelper.queryMaterialGroupAncestors(leafGroupIds);
                                // Appends the ancestor IDs of every leaf group so that a rule on a
                                // parent group also matches in the query. The same ancestorMap is
                                // reused per row further down.
                                for (List<Long> ancestors : ancestorMap.values()) {
                                    sourceCtrlmaterialGroupIds.addAll(ancestors);
                                }

                                // 已审核
                                QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                                // 启用
                                QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                                // 组织一致
                                QFilter q3 = new QFilter("org", "=", org.getPkValue());
                                // 主供应商一致
                                QFilter q4 = new QFilter("supplier", "=", supplier.getPkValue());
                                // 业务日期在生效日期、失效日期之间。
                                QFilter q5 = new QFilter("entryentity.effectdate", "<=", bizTime);
                                // Together with q5, this keeps rules whose validity range contains
                                // the business date, with both ends included. A rule whose expiry
                                // date equals the business date still matches.
                                QFilter q6 = new QFilter("entryentity.expirydate", ">=", bizTime);

                                // q7 carries the rule-type condition. It is filled in differently
                                // depending on whether any controlled row has a group.
                                QFilter q7 = null;
                                // 规则明细为物料，明细物料等于控制物料
                                QFilter q71 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIAL.getValue());
                                QFilter q72 = new QFilter("entryentity.material", "in",
                                        sourceCtrlmaterialIds);

                                // If no controlled row has a group, only material-type rules are
                                // searched. Otherwise a rule may match either by material or by
                                // group, whether that group is a leaf or an ancestor.
                                if (sourceCtrlmaterialGroupIds.isEmpty()) {
                                    q7 = q71.and(q72);
                                } else {
                                    // 规则明细为物料分组，明细物料分组等于控制物料所在物料分组或其祖先分组。
                                    QFilter q73 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIALGROUP.getValue());
                                    QFilter q74 = new QFilter("entryentity.materialsort", "in",
                                            sourceCtrlmaterialGroupIds);
                                    q7 = q71.and(q72).or(q73.and(q74));
                                }
                                // All seven filters are passed together. The entry fields get the
                                // aliases type, material and materialsort so that result rows can
                                // be read by those short names.
                                DynamicObjectCollection sourceListRows = QueryServiceHelper.query("pm_sourcelist",
                                        "id,org,supplier,status,enable,"
                                                + "entryentity.type type,"
                                                + "entryentity.material material,"
                                                + "entryentity.materialsort materialsort,"
                                                + "entryentity.effectdate,entryentity.expirydate",
                                        new QFilter[]
                                                {q1, q2, q3, q4, q5, q6, q7});
                                // Both lists stay null when the query returns nothing, and in that
                                // case every controlled row fails below.
                                List<Object> materials = null;
                                List<Object> materialsorts = null;
                                if (sourceListRows != null && !sourceListRows.isEmpty()) {
                                    int size = sourceListRows.size();
                                    materials = new ArrayList<>(size);
                                    materialsorts = new ArrayList<>(size);
                                    for (DynamicObject row : sourceListRows) {
                                        // Sorts each result row by its rule type: material-type
                                        // rows supply a material ID and group-type rows supply a
                                        // group ID. Rows of any other type add nothing.
                                        String type = row.getString("type");
                                        if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
                                            Long id = row.getLong("material");
                                            if (id != null) {
                                                materials.add(id);
                                            }
                                        } else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
                                            Long id = row.getLong("materialsort");
                                            if (id != null) {
                                                materialsorts.add(id);
                                            }
                                        }
                                    }
                                }

                                // Second pass over all rows. Any row whose material has
                                // isapprovedsupplier set must be covered by some returned rule, or
                                // it gets the row-level message.
                                for (int j = 0; j < entrys.size(); j++) {
                                    DynamicObject entry = entrys.get(j);
                                    DynamicObject material = entry.getDynamicObject("material");
                                    // 物料启用了货源清单
                                    if (material != null && material
                                            .getBoolean("isapprovedsupplier")) {
                                        Object pkValue = material.getPkValue();
                                        // ①物料等于货源清单里的物料
                                        if (materials != null && materials.contains(pkValue)) {
                                            continue;
                                        }
                                        DynamicObject master = material.getDynamicObject("masterid");
                                        if (master != null) {
                                            DynamicObject group = master.getDynamicObject("group");
                                            if (group != null) {
                                                Long leafGroupId = (Long) group.getPkValue();
                                                boolean found = false;
                                                // ②物料分组等于货源清单里的物料分组
                                                if (materialsorts != null
                                                        && materialsorts.contains(leafGroupId)) {
                                                    found = true;
                                                } else {
                                                    // ③物料分组是货源清单里物料分组的子物料分组
                                                    List<Long> ancestors = ancestorMap.get(leafGroupId);
                                                    if (ancestors != null) {
                                                        for (Long ancestorId : ancestors) {
                                                            if (materialsorts != null
                                                                    && materialsorts.contains(ancestorId)) {
                                                                found = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (found) {
                                                    continue;
                                                }
                                            }
                                        }
                                        // Reached when the material is not listed and its group,
                                        // if any, is neither listed itself nor has a listed
                                        // ancestor. Rows without a master or group end up here
                                        // directly.
                                        addMessage(data,
                                                String.format(ResManager.loadKDString("第%1$s行物料明细不满足货源控制。",
                                                        "MaterialValidator_2", "scmc-pm-opplugin",
                                                        new Object[0]),
                                                        j + 1),
                                                ErrorLevel.Error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验物料明细行类型与物料业务属性是否相同
     *
     * <p>遍历物料明细行，若物料配置了业务属性，且行类型的业务属性不在其中，则报错。</p>
     *
     * @param data            当前单据数据实体
     * @param entrys          物料明细行集合
     * @param materialSAMap   物料业务属性缓存映射 Map&lt;物料主数据ID, Set&lt;业务属性ID&gt;&gt;
     */
    private void checkMaterialLineType(ExtendedDataEntity data,
                                       DynamicObjectCollection entrys,
                                       Map<Long, Set<Object>> materialSAMap) {
        // Skips a row when its line type, material, master or line-type attribute is missing, or
        // when the material has no attributes in the map. Only a material whose attributes leave
        // out the line type's attribute is reported.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject lineType = entry.getDynamicObject("linetype");
            if (lineType == null) {
                continue;
            }
            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial == null) {
                continue;
            }
            DynamicObject lineTypeSA = lineType.getDynamicObject("serviceattribute");
            if (lineTypeSA == null) {
                continue;
            }
            Long masterId = (Long) masterMaterial.getPkValue();
            // Looked up by master ID, which is how cacheMaterialSAMap keys the map. A master that
            // was not loaded there gives null, and the row is skipped.
            Set<Object> materialSAIds = materialSAMap.get(masterId);
            if (materialSAIds == null || materialSAIds.isEmpty()) {
                continue;
            }
            // Example: if the material has attributes A and B and the line type has B, the row
            // passes. If the line type has C, the row is reported, naming both the material and
            // the line type.
            if (!materialSAIds.contains(lineTypeSA.getPkValue())) {
                addMessage(data,
                        ResManager.loadKDString(
                                "物料明细第{0}行，物料“{1}”的业务属性与行类型“{2}”的业务属性不相等。",
                                "PM-W-688807", "scmc-pm-opplugin",
                                new Object[]{i + 1,
                                        masterMaterial.getString("name"),
                                        lineType.getString("name")
                                }),
                        ErrorLevel.Error);
            }
        }
    }

    /**
     * 缓存物料业务属性映射
     *
     * <p>收集当前校验批次中所有物料的主数据ID，
     * 一次性从 {@code bd_material} 加载物料业务属性，
     * 构建 {@code Map<Long, Set<Object>>} 缓存映射。</p>
     *
     * @return 物料业务属性缓存映射，key=物料主数据ID，value=业务属性ID集合
     */
    private Map<Long, Set<Object>> cacheMaterialSAMap() {
        // 收集所有需要查询的物料主数据ID
        Set<Long> allMasterMaterialIds = new HashSet<>(64);
        // Gathers master IDs from every bill in the batch so that validate can share one result.
        // The set drops IDs repeated within or across bills.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            if (entrys == null) {
                continue;
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                if (masterMaterial == null) {
                    continue;
                }
                allMasterMaterialIds.add((Long) masterMaterial.getPkValue());
            }
        }

        // 一次性加载所有物料及其业务属性子集合
        Map<Long, Set<Object>> materialSAMap = new HashMap<>();
        // With no IDs, an empty map is returned, so every lookup gives null and the line-type
        // check skips those rows.
        if (!allMasterMaterialIds.isEmpty()) {
            // One load fetches only the id, the number and the attribute multi-select for all
            // collected masters.
            DynamicObject[] loadedMaterials = BusinessDataServiceHelper.load(
                    "bd_material",
                    "id,number,serviceattribute.fbasedataid",
                    new QFilter[]{
                            new QFilter("id", "in", allMasterMaterialIds)
                    });
            for (DynamicObject mat : loadedMaterials) {
                Long matId = (Long) mat.getPkValue();
                DynamicObjectCollection saCollection =
                        mat.getDynamicObjectCollection("serviceattribute");
                Set<Object> saIds = new HashSet<>();
                if (saCollection != null) {
                    for (DynamicObject sa : saCollection) {
                        // Each element of the multi-select holds the referenced attribute under
                        // fbasedataid_id. These IDs are later compared with the line type
                        // attribute's primary key.
                        Object saRefId = sa.get("fbasedataid_id");
                        if (saRefId != null) {
                            saIds.add(saRefId);
                        }
                    }
                }
                // A material with no attributes maps to an empty set, which checkMaterialLineType
                // treats as unrestricted.
                materialSAMap.put(matId, saIds);
            }
        }
        return materialSAMap;
    }
}
