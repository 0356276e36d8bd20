/*
 * On submit of a purchase plan change bill, adds the entry collection with its change type, joined
 * and base quantities, sequence and source-row id to the loaded fields, and registers
 * XPurPlanSubmitValidator.
 */
package kd.scmc.pm.opplugin.plan;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.plan.XPurPlanSubmitValidator;

public class XPurPlanBillSubmitOp extends AbstractOperationServicePlugIn {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> keys = e.getFieldKeys();
    // billentry is listed along with its fields, so the entry rows themselves are loaded for the
    // validator.
    keys.add("billentry");
    keys.add("entrychangetype");
    keys.add("joinbaseqty");
    keys.add("baseqty");
    keys.add("seq");
    keys.add("entrysrcid");
  }

  @Override

  public void onAddValidators(AddValidatorsEventArgs e) {

    super.onAddValidators(e);
    // 采购计划变更单提交校验
    e.addValidator(new XPurPlanSubmitValidator());
  }

}
