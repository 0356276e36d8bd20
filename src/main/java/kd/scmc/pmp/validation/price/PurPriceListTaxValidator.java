/*
 * Reports price rows whose bill creation time falls outside the validity period of the row's tax
 * rate. Tax rate ids are first collected from every row of every bill and loaded together in one
 * query from the bd_taxrate cache. Each row is then checked against its loaded record. Bills
 * without a creation time, rows without a tax rate, and rates that were not loaded are skipped.
 */
package kd.scmc.pmp.validation.price;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 校验价目表明细行，创建时间，适用税率生效范围。
 */
public class PurPriceListTaxValidator extends AbstractValidator {

    /**
     * Primary-key field used in the tax rate query filter, while NUMBER is the tax rate code shown
     * in the error message.
     */
    private static final String ID = "id";
    private static final String NUMBER = "number";

    @Override
    public Set<String> preparePropertys() {
        Set<String> prepareProperties = super.preparePropertys();
        if (CommonUtils.isNull(prepareProperties)) {
            prepareProperties = new HashSet<>(8);
        }
        prepareProperties.add("createtime");
        prepareProperties.add("taxrateid");
        return prepareProperties;
    }

    @Override
    public void validate() {
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }
        // Loaded once for all bills before the loop. If no row references a tax rate, the map is
        // empty and nothing is checked.
        Map<Object, DynamicObject> taxRateIdMap = getTaxRateIdMap();
        if (ObjectUtils.isEmpty(taxRateIdMap)) {
            return;
        }
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            if (bill == null) {
                continue;
            }
            Date createTime = bill.getDate("createtime");
            // 价目表创建时间
            if (createTime == null) {
                continue;
            }
            DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
            if (priceEntryEntity.size() <= 0) {
                continue;
            }
            for (int row = 0; row < priceEntryEntity.size(); row++) {
                DynamicObject entry = priceEntryEntity.get(row);
                // 价格明细行的税率
                DynamicObject taxRate = entry.getDynamicObject("taxrateid");
                if (taxRate == null) {
                    continue;
                }
                // The row's tax rate reference is replaced by the loaded record, which carries
                // activedate and expdate.
                Long taxRateId = (Long) taxRate.getPkValue();
                taxRate = taxRateIdMap.get(taxRateId);
                if (taxRate == null) {
                    continue;
                }
                // 生效日期
                Date activeDate = taxRate.getDate("activedate");
                // 失效日期
                Date expDate = taxRate.getDate("expdate");
                // 创建时间不在税率的生效范围内时报错，日期为空时不校验
                if ((activeDate != null && activeDate.compareTo(createTime) > 0) || (expDate != null && expDate.compareTo(createTime) < 0)) {
                    this.addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行，“创建时间”未在税率“%2$s”的有效日期范围内。",
                            "PurPriceListTaxValidator_0", "scmc-pm-opplugin",
                            new Object[] {}), row + 1, taxRate.getString(NUMBER)), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Gathers the distinct tax rate ids on the price rows and loads id, number, activedate and
     * expdate for them in a single cached query. validate looks the records up by primary key.
     * Returns an empty map without querying when no row has a tax rate.
     */
    private Map<Object, DynamicObject> getTaxRateIdMap() {
        // 价格明细行的税率id集合
        Set<Long> idSet = new HashSet<>(8);
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject bill = entity.getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
            if (ObjectUtils.isEmpty(priceEntryEntity)) {
                continue;
            }
            for (int row = 0; row < priceEntryEntity.size(); row++) {
                DynamicObject entry = priceEntryEntity.get(row);
                DynamicObject taxRate = entry.getDynamicObject("taxrateid");
                if (taxRate == null) {
                    continue;
                }
                // The set removes duplicates, so a rate used by many rows is queried once.
                idSet.add((Long) taxRate.getPkValue());
            }
        }
        if (ObjectUtils.isEmpty(idSet)) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id,number,activedate,expdate", new QFilter[] {
                new QFilter(ID, "in", idSet) });
    }
}
