/*
 * Rebuilds the dotted long number of every tax classification code in T_ER_TAXCLASSCODE on the sys
 * route. Rows are loaded into Node objects grouped by parent id, putTree links them into one tree
 * under a synthetic root with id 0, setLongNumber recomputes long numbers top-down, and changeSql
 * collects them for one batch update. The calls must run in that order, since each stage walks
 * what the previous one built.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeLongNumber implements IUpgradeService
{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName)
	{
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog(ResManager.loadKDString("开始更新税收分类编码，dbKey：sys。", "UpgradeLongNumber_0", "fi-er-mservice", new Object[0]));
		
		// Maps a parent id to its child nodes; a SQL NULL FPARENTID reads as 0 through getLong, so
		// such rows land among the top-level codes.
		Map<Long,List<Node>> allChild = Maps.newHashMap();
		
		String selectSql = "SELECT FID,FPARENTID,FNUMBER,FLONGNUMBER FROM T_ER_TAXCLASSCODE";
		DB.query(DBRoute.of("sys"), selectSql, new ResultSetHandler()
		{

			@Override
			public Object handle(ResultSet resultSet) throws Exception
			{
				while(resultSet.next()) {
					Node node = new Node(
							resultSet.getLong("FID"), 
							resultSet.getLong("FPARENTID"),
							resultSet.getString("FNUMBER"),
							resultSet.getString("FLONGNUMBER")
					);
					
					long parentid = node.getParentid();
					List<Node> childs = allChild.get(parentid);
					if (childs == null) {
						childs = Lists.newArrayList();
						allChild.put(parentid, childs);
					}
					childs .add(node);
				}
				return null;
			}
		});
		
		// The root stands for parent id 0 and is never written back; its long number "0" marks the
		// top level for setLongNumber.
		Node rootNode = new Node(0L,0L,"0","0");
		putTree(rootNode,allChild);
		
		setLongNumber(rootNode);
		
		List<Object[]> param = new LinkedList<>();
		changeSql(rootNode,param);
		String updateSql = "UPDATE T_ER_TAXCLASSCODE SET FLONGNUMBER = ? WHERE FID = ? ";
		if (!param.isEmpty()) {
			DB.executeBatch(DBRoute.of("sys"), updateSql, param);
		}



		return result;
	}
	
	/**
	 * Appends, depth first, a {longNumber, id} pair for each descendant of the given node, a
	 * node's subtree before the node itself; rows whose parent chain never reaches id 0 are not in
	 * the tree and keep their stored value.
	 */
	public void changeSql(Node rootNode, List<Object[]> param) {
		List<Node> childs = rootNode.getChild();
		if (childs == null || childs.isEmpty()) {
			return ;	
		}
		for (Node node : childs) {
			changeSql(node,param);
			param.add(new Object[] {node.getLongNumber(), node.getId()});
		}
	}
	
	public void setLongNumber(Node rootNode) {
		List<Node> childs = rootNode.getChild();
		if (childs == null || childs.isEmpty()) {
			return ;	
		}
		for (Node node : childs) {
			// Top-level codes keep their stored long number; below them each code gets its
			// parent's new value plus "." plus its own number, e.g. parent "1" and number "01"
			// give "1.01", whose child "02" then gives "1.01.02".
			if (!"0".equals(rootNode.longNumber)) {
				node.longNumber = rootNode.longNumber + "." + node.number;
			} 
			setLongNumber(node);
		}
		
	}
	
	/**
	 * Attaches the nodes whose parent id equals this node's id, then recurses into each; the Node
	 * objects are the same ones held in the map.
	 */
	public void putTree(Node rootNode, Map<Long,List<Node>> allChild) {
		long id = rootNode.getId();
		List<Node> childs = allChild.get(id );
		if (childs == null) {
			return ;
		}
		rootNode.addAllChild(childs);
		for (Node node : childs) {
			putTree(node,allChild);
		}
	}

	
	/**
	 * One tax code row and its children; longNumber is overwritten in place by setLongNumber, and
	 * a leaf keeps an empty child list.
	 */
	public static class Node{
		
		private List<Node> child;
		
		private long id;
		private long parentid;
		private String number;
		private String longNumber;
		
		public Node(long id,long parentid,String number,String longNumber) {
			this.id = id;
			this.parentid = parentid;
			this.number = number;
			this.longNumber = longNumber;
			
			
			this.child = Lists.newArrayListWithExpectedSize(1);
		}
		
		public boolean addChild(Node node) {
			return this.child.add(node);
		}
		
		public boolean addAllChild(List<Node> node) {
			return this.child.addAll(node);
		}
		
		public List<Node> getChild(){
			return child;
		}
		
		public long getId() {
			return this.id;
		}
		
		public long getParentid() {
			return parentid;
		}
		
		public String getNumber() {
			return number;
		}
		
		public String getLongNumber() {
			return longNumber;
		}
		
	}

}
