# The wild's map script. A loaded game runs it again.
func main
  main.showMap()
  map.setControl(true)
  temp.returnScript()
