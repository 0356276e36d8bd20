/*
 * Requires that every line of a bill whose main organization has profit centers enabled carries a
 * profit center and a counterparty profit center. checkProfit first confirms that the entity type
 * has an entry-level profitcenter field and a main org key. It then asks a remote service, in one
 * batch, which of the bills' organizations have profit centers enabled. Next it walks the
 * billentry lines and builds one message per incomplete line, prefixed with the bill number. All
 * messages are thrown together as a single KDBizException instead of being returned.
 */
package kd.scmc.pm.validation.order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.enums.OwnerTypeEnum;

public class ProfitCenterValidator {

    public static void checkProfit(DynamicObject[] dataEntities, MainEntityType billEntityType) {
        if (dataEntities == null || dataEntities.length < 1 || billEntityType == null) {
            return;
        }

        // 是否有利润中心
        IDataEntityProperty profitCenter = billEntityType.findProperty("profitcenter");
        // The check applies only when profitcenter exists and belongs to an entry rather than the
        // header; otherwise, or when the type has no main org field, nothing is checked.
        boolean isNotEntryField = (profitCenter == null) || !(profitCenter.getParent() instanceof EntryType);

        String mainOrgKey = billEntityType.getMainOrg();
        if (isNotEntryField || StringUtils.isEmpty(mainOrgKey)) {
            return;
        }

        // Organization ids are deduplicated, so the service receives each id once in a single
        // call.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject(mainOrgKey);
            if (org == null || org.get("id") == null) {
                continue;
            }
            orgIds.add((Long) org.get("id"));
        }

        // The service maps org id to an enabled flag; orgs absent from the map or mapped to false
        // are skipped below.
        Map<Long, Boolean> orgEnableProMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd",
                "ProfitCenterService", "batchEnableProfitCenter", new Object[] { new ArrayList<>(orgIds) });

        StringBuilder msgSb = new StringBuilder();
        int totalRow = 0;

        String profitMulMsg = ResManager.loadKDString("启用利润中心，利润中心、对方利润中心字段为必录，请检查配置。",
                "PM-E-035816", "scmc-pm-opplugin");
        String profitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，利润中心不允许为空。",
                "PM-W-223735", "scmc-pm-opplugin");
        String cProfitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，对方利润中心不允许为空。",
                "PM-W-348015", "scmc-pm-opplugin");
        for (DynamicObject dataEntity : dataEntities) {
            // At most 100 problem lines are reported; the counter is tested at both loop levels,
            // so scanning stops everywhere once the cap is passed.
            if (totalRow > 100) {
                break;
            }
            DynamicObject org = dataEntity.getDynamicObject(mainOrgKey);
            if (org == null || org.get("id") == null) {
                continue;
            }
            Boolean curEnablePro = orgEnableProMap.get(org.get("id"));
            if (curEnablePro == null || !curEnablePro) {
                continue;
            }

            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            if (billEntrys == null || billEntrys.isEmpty()) {
                continue;
            }

            for (int i = 0, size = billEntrys.size(); i < size; i++) {
                if (totalRow > 100) {
                    break;
                }
                DynamicObject entry = billEntrys.get(i);

                String ownerType = (String) entry.get("ownertype");
                // A missing profit center counts only when the owner type is the organization
                // type, while a missing counterparty profit center always counts.
                boolean isProfitCenterNull = OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)
                        && (entry.get("profitcenter") == null);
                boolean isCProfitCenterNull = entry.get("cprofitcenter") == null;
                if (!isProfitCenterNull && !isCProfitCenterNull) {
                    continue;
                }
                // Trace: the first 100 problem lines are appended; the 101st raises the count to
                // 101 and breaks before appending, which later adds the ellipsis.
                totalRow++;
                if (totalRow > 100) {
                    break;
                }
                String billNo = dataEntity.getString("billno");
                String errorMsg = "";
                if (isProfitCenterNull && isCProfitCenterNull) {
                    // Row numbers are positions in the collection starting at 1, not the entry's
                    // seq field.
                    errorMsg = String.format(profitMulMsg, i + 1);
                } else if (isProfitCenterNull) {
                    errorMsg = String.format(profitMsg, i + 1);
                } else if (isCProfitCenterNull) {
                    errorMsg = String.format(cProfitMsg, i + 1);
                }
                msgSb.append(billNo).append("：").append(errorMsg).append("\r\n");
            }
        }
        if (msgSb.length() > 0) {
            if (totalRow > 100) {
                msgSb.append("...");
            }
            // The collected messages, separated by CRLF, are raised together as one exception.
            throw new KDBizException(msgSb.toString());
        }
    }

}
