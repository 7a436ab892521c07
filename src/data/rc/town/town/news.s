# What the elder tells, as a sub-script that returns to him.
func main
  map.sayAt(1, "听说宝箱就在那座房子里。", 3, 1)
  main.addMoneyStr("20")
  temp.returnScript()
