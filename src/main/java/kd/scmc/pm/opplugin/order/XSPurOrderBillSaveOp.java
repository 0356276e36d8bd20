/*
 * On save, adds the source entry id, the receive upper-limit base quantity and the supplier to the
 * loaded fields, and registers the receive-quantity upper-limit validator.
 */
package kd.scmc.pm.opplugin.order;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.order.XSPurOrderBillReceiveQtyUpValidator;

public class XSPurOrderBillSaveOp extends AbstractOperationServicePlugIn {
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // Adding these keys keeps the fields present on the data entities that validation works on.
    super.onPreparePropertys(e);
    e.getFieldKeys().add("entrysrcid");
    e.getFieldKeys().add("receivebaseqtyup");
    e.getFieldKeys().add("supplier");

  }

  /** <b>功能描述：</b>实收数量上限值 的校验 <br>
   */
  @Override

  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // 实收数量上限值 校验

    e.addValidator(new XSPurOrderBillReceiveQtyUpValidator());

  }

}
