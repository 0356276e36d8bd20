/*
 * Forces selected quantity and amount columns of purchase receipt bills to negative values, but
 * only for bills whose business type number is one of four listed codes. onPreparePropertys adds
 * the entry, allocation-entry and header column lists from PurAcceptBillConst, plus biztype, to
 * the loaded fields so that beforeExecuteOperationTransaction can read and rewrite them. Before
 * the transaction starts, each matching bill has those columns replaced through setNegate on its
 * billentry rows, its allocationentry rows and its header.
 */
package kd.scmc.pm.opplugin.accept;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.pm.consts.PurAcceptBillConst;

/**
 * @Description 特殊类型采购收货单(1131,1132,1121,1122)红字负单处理插件
 */
public class PurAcceptInverseBillOp extends AbstractOperationServicePlugIn {

	/**
	 * 在执行元数据校验和权限校验后，设置需额外加载的数据包到操作数据包集合中
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		// 采购收货单分录单据体需要变成负数字段加入待加载字段
		String[] redColumns = PurAcceptBillConst.getEntryRedColumns();
		if (redColumns != null && redColumns.length > 0) {
			e.getFieldKeys().addAll(Arrays.asList(redColumns));
		}

		// 采购收货单单据头需要变成负数字段加入待加载字段
		String[] billRedColumns = PurAcceptBillConst.getBillRedColumns();
		if (billRedColumns != null && billRedColumns.length > 0) {
			e.getFieldKeys().addAll(Arrays.asList(billRedColumns));
		}

		// Column list for the allocationentry rows, loaded the same way as the entry and header
		// lists.
		String[] allRedColumns = PurAcceptBillConst.getAllRedColumns();
		if (allRedColumns != null && allRedColumns.length > 0) {
			e.getFieldKeys().addAll(Arrays.asList(allRedColumns));
		}
		
		// 业务类型
		e.getFieldKeys().add("biztype");
	}

	/**
	 * 在操作事务开始前，将指定业务类型单据的字段转换成负数
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		
		String[] entryRedColumns = PurAcceptBillConst.getEntryRedColumns();
		String[] allRedColumns = PurAcceptBillConst.getAllRedColumns();
		String[] billRedColumns = PurAcceptBillConst.getBillRedColumns();
		
		// Bills without a business type, or with any other type number, are left untouched.
		for (DynamicObject bill : datas) {
			// 业务类型不存在忽略
			DynamicObject biztype = bill.getDynamicObject("biztype");
			if (biztype == null)
				continue;

			// 业务类型编码不包含在范围内忽略
			String number = biztype.getString("number");
			if (number == null
					|| !("1131".equals(number) || "1132".equals(number) || "1121".equals(number) || "1122".equals(number)))
				continue;
			// 单据体分录取绝对值并取反转换成负数
			if (entryRedColumns != null && entryRedColumns.length > 0) {
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					setNegate(entry, entryRedColumns);
				}
			}

			// 拆分单单据体分录取绝对值并取反转换成负数
			if (allRedColumns != null && allRedColumns.length > 0) {
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("allocationentry");
				for (DynamicObject entry : entrys) {
					setNegate(entry, allRedColumns);
				}
			}

			// 单据头取绝对值并取反转换成负数
			if (billRedColumns == null || billRedColumns.length <= 0)
				continue;
			setNegate(bill, billRedColumns);
		}
	}
	
	/**
	 * @Description 对字段进行取绝对值取反
	 * @param dataEntity
	 * @param needInverseColumns
	 */
	private void setNegate(DynamicObject dataEntity, String[] needInverseColumns) {
		for(String column : needInverseColumns){
			BigDecimal value = dataEntity.getBigDecimal(column);
			// A null column is treated as zero and written back as zero.
			if(value == null)
				value = BigDecimal.ZERO;
			// abs().negate() gives 12.5 → -12.5 and -12.5 → -12.5, so values that are already
			// negative stay negative and are not flipped back.
			value = value.abs().negate();
			dataEntity.set(column, value);
		}
	}

}
